/*
 * Robolectric tests of the quick-dial grid on the home screen. They cover migration of the legacy
 * XML file, reordering by dragging in edit mode, how the avatars draw portraits and busy-lamp
 * badges in both text directions, and how an avatar built in code scales its bitmap. restart runs
 * before each test and can be called again within a test. It clears the cached static storage so
 * that the next getStorage reads the file again. Each openGrid builds a new HomeActivity, and
 * names reads the labels in adapter order.
 */
package cz.dorvezo.softphone.quickdial;

import android.graphics.*;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance.BusyLamp;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.QuickDialCircleView;
import cz.dorvezo.theme.Theme;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import static cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes.gui;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickDialTest {
    /**
     * The app's files directory, which holds the legacy file, its photo file and the portrait that
     * the avatar test writes.
     */
    private final File mFiles = Application.instance().getFilesDir();
    private final File mLegacy = new File(mFiles, "QuickDial.xml");

    /** As in a new process: the storage is read again from its file. */
    @Before
    public void restart() throws Exception {
        // sStorage is a private static field, so reflection is needed and the target object passed
        // to set is null.
        java.lang.reflect.Field storage = QuickDialUtil.class.getDeclaredField("sStorage");
        storage.setAccessible(true);
        storage.set(null, null);
    }

    @Test
    public void legacyQuickDialsShowInGridOrderOnceWhenOn() throws Exception {
        // While migration is off, the legacy file is ignored and the grid stays empty.
        SoftphoneGuiContext.instance().migrateLegacyQuickdial.set(false);
        // Expected result: Cid (page 0, row 0) comes before Ann (page 0, row 1). "No" has no
        // number and is left out. The second button with id b shows instead of the first. Zed has
        // no position and comes last.
        write(mLegacy, "<q><button id='b' page='1' row='0' col='1'><name>Bob</name><number>2</number></button>"
                + "<button id='a' page='0' row='1' col='0' name='Ann' number='1'/><button id='x' page='1' row='0' col='0' name='No'/>"
                + "<button id='z' name='Zed' number='4'/><button page='0' row='0' col='2' name='Cid' number='3'/>"
                + "<button id='b' page='2000' name='Bob2' number='7'/></q>");
        write(new File(mFiles, "QuickDial.x"), "photo");
        assertEquals(asList(), names(openGrid()));

        SoftphoneGuiContext.instance().migrateLegacyQuickdial.set(true);
        restart();
        assertEquals(asList("Cid", "Ann", "Bob2", "Zed"), names(openGrid()));
        // Migration removes both the legacy file and its companion file.
        assertFalse(new File(mFiles, "QuickDial.x").exists() || mLegacy.exists());

        // A legacy file that appears after migration is not imported, so the count stays at 4.
        write(mLegacy, "<q><button id='n' name='New' number='5'/></q>");
        restart();
        assertEquals(4, names(openGrid()).size());
    }

    @Test
    public void editModeDragReordersAndTheOrderSurvivesARestart() throws Exception {
        for (String name : new String[]{"A", "B", "C", "D"}) {
            add(name, null, null);
        }
        RecyclerView grid = openGrid();
        // Outside edit mode, the same drag leaves the order unchanged.
        drag(grid);
        assertEquals(asList("A", "B", "C", "D"), names(grid));
        ((View) grid.getParent()).findViewById(R.id.quickdial_edit).performClick();
        drag(grid);
        // A was dragged past C, so it lands after C: B, C, A, D.
        assertEquals(asList("B", "C", "A", "D"), names(grid));
        restart();
        // The new order is read back from storage after the cache is cleared, so it was saved.
        assertEquals(asList("B", "C", "A", "D"), names(openGrid()));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void avatarsShowPortraitAndBusyLamp() throws Exception {
        // A one-pixel blue PNG is written as the portrait file for item 0.
        Bitmap.createBitmap(new int[]{Color.BLUE}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(mFiles, "photo")));
        String[] colors = {"@busy_lamp_available", "@busy_lamp_busy", "@busy_lamp_error"};
        for (int i = 0; i < 3; i++) {
            // Only item 0 gets a portrait. The item is stored by add before the portrait is merged
            // into it.
            add("" + i, "sip:" + i, "acc").mergeValue("portrait", i == 0 ? "photo" : null);
            // State i+1 is paired with colors[i], so state index 0 is never used here.
            BusyLamp.setState("acc", "sip:" + i, BusyLamp.State.values()[i + 1]);
        }
        Locale locale = Locale.getDefault();
        // side is 1 for left-to-right US and -1 for right-to-left Hebrew. The badge is expected at
        // c + side·d, so it is on the right in left-to-right text and mirrored in right-to-left
        // text.
        for (int side : new int[]{1, -1}) {
            Locale.setDefault(side > 0 ? Locale.US : new Locale("he"));
            RecyclerView grid = openGrid();
            for (int i = 0; i < 3; i++) {
                View avatar = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.quickdial_avatar);
                Bitmap bitmap = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
                avatar.draw(new Canvas(bitmap));
                // c is the centre and r is 90 % of the half width. d puts a point on the 45°
                // diagonal just beyond r, using 1.1·r for the busy badge and 1.05·r otherwise.
                // Example: a width of 100 gives c=50, r=45, d=33, and d=35 when busy.
                int c = avatar.getWidth() / 2, r = (int) (c * 0.9f), d = (int) (r * (i == 1 ? 1.1 : 1.05) / Math.sqrt(2));
                // For the busy badge, y drops by r/4, which is 11 when r is 45.
                int status = Theme.getColorInt(colors[i]), y = c - d + (i == 1 ? r / 4 : 0);
                assertEquals(i == 1 ? Color.WHITE : status, bitmap.getPixel(c + side * d, c - d));
                assertEquals(status, bitmap.getPixel(c + side * d, y));
                assertNotEquals(status, bitmap.getPixel(c - side * d, y));
                // With a portrait the centre is blue. Without one it shows the fixed
                // rgb(144,164,174) fill.
                assertEquals(i == 0 ? Color.BLUE : Color.rgb(144, 164, 174), bitmap.getPixel(c, c));
            }
        }
        Locale.setDefault(locale);
    }

    @Test
    public void avatarBuiltInCodeFillsEachNewSize() {
        // This avatar is created in code and never attached to a window. layout alone gives it
        // each size.
        QuickDialCircleView avatar = new QuickDialCircleView(openGrid().getContext());
        avatar.setBitmap(Bitmap.createBitmap(new int[]{Color.BLUE}, 1, 1, Bitmap.Config.ARGB_8888));
        for (int size : new int[]{40, 80}) {
            avatar.layout(0, 0, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            avatar.draw(new Canvas(bitmap));
            // The pixel at (5,20) for size 40 and at (10,40) for size 80 must both be blue, so the
            // bitmap is scaled again for each new size.
            assertEquals(Color.BLUE, bitmap.getPixel(size / 8, size / 2));
        }
    }

    /**
     * Values are merged one by one into an item that is then merged into storage. Returning the
     * item lets a caller merge more values after it is stored.
     */
    private static QuickDialItem add(String name, String uri, String account) {
        QuickDialItem item = new QuickDialItem(gui());
        item.mergeValue("displayName", name);
        item.mergeValue("uri", uri);
        item.mergeValue("busyLampAccount", account);
        QuickDialUtil.getStorage().mergeItem(item, gui());
        return item;
    }

    private static RecyclerView openGrid() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling lets the grid lay out and bind its items before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.quickdial_grid);
    }

    /**
     * All items must be laid out, because a position that is not bound has no view holder.
     */
    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            names.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.quickdial_name)).getText() + "");
        }
        return names;
    }

    /** Long-presses the first item, drags it in steps past the third, on its right, and lets go. */
    private static void drag(RecyclerView grid) {
        // x starts at the centre of the first item and grows by a quarter of its width each step.
        // At step 10 it reaches 3w, the right edge of the third item.
        float w = grid.getChildAt(0).getWidth(), y = grid.getChildAt(0).getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, w / 2 + w * step / 4, y, 0));
            // The 1000 ms pauses after down and after up let a long press register and the drop
            // settle. The moves are 100 ms apart.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step % 10 == 0 ? 1000 : 100));
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes());
    }
}
