/*
 * Adapter for the quick dial grid that reads the storage from QuickDialUtil on every call instead
 * of keeping a copy, so the cell count and the cell order follow the stored list. Each cell shows
 * the item's display name, its portrait (read from an app-private file, or a bundled placeholder)
 * and a status from the busy lamp. The edit flag is only stored here; the fragment's toggle sets
 * it.
 */
package cz.dorvezo.softphone.quickdial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.widget.QuickDialCircleView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The quick dial grid: one cell for each stored item, at the item's index in the storage.
 */
public class QuickDialGridAdapter extends RecyclerView.Adapter<QuickDialGridAdapter.Holder> {
    private boolean mEditMode;

    /**
     * @return true while the user may drag items to reorder them.
     */
    public boolean isEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    @Override
    public int getItemCount() {
        // The first use of the storage may load its file and run the legacy migrations inside
        // getStorage.
        return QuickDialUtil.getStorage().getItems().size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.quickdial_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The position indexes the storage list directly, so a moveItem there shows up in the grid
        // once the grid is notified.
        QuickDialItem item = QuickDialUtil.getStorage().getItems().get(position);
        holder.mName.setText(item.getValue("displayName"));

        Bitmap bitmap = null;
        // The portrait value is a file name inside the app's private files directory, which
        // getFileStreamPath resolves.
        String portrait = item.getValue("portrait");
        if (portrait != null) {
            try (InputStream in = new FileInputStream(holder.itemView.getContext().getFileStreamPath(portrait))) {
                // decodeStream returns null for data it cannot decode, which falls through to the
                // placeholder like a missing file.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // No portrait: the placeholder shows.
            }
        }
        // Reached when the item has no portrait value, the file cannot be opened, or it did not
        // decode.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(holder.itemView.getResources(), R.drawable.quickdial_placeholder);
        }
        holder.mAvatar.setBitmap(bitmap);
        holder.mAvatar.setStatus(getStatus(item));
    }

    /**
     * Items without a busy lamp account get no status. Otherwise the lamp state for that account
     * and the item's uri maps Idle to available, Busy to busy, Error to error, and any other state
     * to none.
     */
    private static int getStatus(QuickDialItem item) {
        String account = item.getValue("busyLampAccount");
        if (account == null) {
            return QuickDialCircleView.Status.NONE;
        }
        switch (Instance.BusyLamp.getState(account, item.getValue("uri"))) {
            case Idle:
                return QuickDialCircleView.Status.AVAILABLE;
            case Busy:
                return QuickDialCircleView.Status.BUSY;
            case Error:
                return QuickDialCircleView.Status.ERROR;
            default:
                return QuickDialCircleView.Status.NONE;
        }
    }

    /**
     * Holds the avatar and name views found once in quickdial_item, so binding reuses them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final QuickDialCircleView mAvatar;
        final TextView mName;

        Holder(View view) {
            super(view);
            mAvatar = view.findViewById(R.id.quickdial_avatar);
            mName = view.findViewById(R.id.quickdial_name);
        }
    }
}
