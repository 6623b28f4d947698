package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.util.Arrays;

/** Helper class which performs migrations and updates the quick dial storage. */
public class Migration {
    private static final String HIVE_MIGRATION_QUICKDIAL = "migrations_quickDials";
    private static final String KEY_M20170502 = "m20170502";
    private static final String KEY_M20180820 = "m20180820";
    protected static final String LEGACY_XML_FILE = "QuickDial.xml";
    private static final String LEGACY_PHOTO_PREFIX = "QuickDial.";


    /** Executes the one-time migrations and upgrades the storage. */
    protected static void migrate(Context context) {
        // When the setting is off, neither step runs and neither marker is written.
        if (!SoftphoneGuiContext.instance().migrateLegacyQuickdial.get()) {
            return; //migration disabled
        }

        try {
            // rename orphan photos to use button id, not button number
            if (TextUtils.isEmpty(Instance.Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502))) {
                final Xml storage = Xml.load(getLegacyStorageFile(context));
                if (storage != null) {
                    for (Xml button : storage.getChildren()) {
                        // Points each button's photo reference at the button's id.
                        button.replaceChild("photoid", button.getAttribute("id"));
                    }
                    storage.save(getLegacyStorageFile(context));
                    storage.close();
                }
                // Set even when the legacy file could not be loaded, so a missing file is not
                // retried.
                Instance.Settings.setPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502, "1");
            }

            // migrate QuickDial from old storage (QuickDial.xml) to new storage (MergeableStorage)
            if (TextUtils.isEmpty(Instance.Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180820))) {
                File quickDial = getLegacyStorageFile(context);
                Xml xmlObject = Xml.load(quickDial);
                if (xmlObject != null) {
                    migrateToXmlStorage(xmlObject);
                }
                // Deleted even when loading returned null. With the marker set, the legacy file is
                // never read again.
                quickDial.delete();
                Instance.Settings.setPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180820, "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compatibility Layer for Legacy Storage
     * <p>
     * Moves the quick dials from the legacy XML storage into the quick dial storage.
     */
    private static void migrateToXmlStorage(@NonNull Xml legacyXmlStorage) {
        Xml[] migratedQuickDials = legacyXmlStorage.getChildren();
        // Items are merged in legacy grid order: page, then row, then column.
        sortLegacyQuickDials(migratedQuickDials);
        for (Xml migratedQuickDial : migratedQuickDials) {
            QuickDialItem quickDialItem = new QuickDialItem(MergeableNodeAttributes.gui());

            String id = migratedQuickDial.getAttribute("id");
            String displayName = getLegacyXmlString(migratedQuickDial, "name");
            String uri = getLegacyXmlString(migratedQuickDial, "number");
            String portraitFilename = getLegacyXmlString(migratedQuickDial, "photoid");

            if (!TextUtils.isEmpty(portraitFilename)) {
                // For example, a photo id of "7" becomes the file name "QuickDial.7".
                portraitFilename = getLegacyPhotoFileName(portraitFilename);
            }

            // There would not be any use in storing a quick dial without a URI or a name.
            if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(uri)) {
                // Items without a name or URI are dropped. Their photo file is deleted so it does
                // not stay behind unreferenced.
                if (!TextUtils.isEmpty(portraitFilename)) {
                    // If there is a photo filename we want to delete that orphaned photo.
                    AndroidUtil.getContext().getFileStreamPath(portraitFilename).delete();
                }
                continue;
            }

            if (!TextUtils.isEmpty(id)) {
                // Store the ID only if we have it.
                quickDialItem.setId(id);
            }
            quickDialItem.mergeValue("uri", uri);
            quickDialItem.mergeValue("displayName", displayName);
            if (!TextUtils.isEmpty(portraitFilename)) {
                quickDialItem.mergeValue("portrait", portraitFilename);
            }

            String busyLampAccount = getLegacyXmlString(migratedQuickDial, "bl_account");
            if (!TextUtils.isEmpty(busyLampAccount)) {
                quickDialItem.mergeValue("busyLampAccount", busyLampAccount);
            }

            // Merge the item into the storage.
            QuickDialUtil.getStorage().mergeItem(quickDialItem, MergeableNodeAttributes.gui());
        }

        // Saved once, after every item has been merged.
        QuickDialUtil.getStorage().save();
    }

    private static String getLegacyPhotoFileName(String legacy) {
        return LEGACY_PHOTO_PREFIX + legacy;
    }

    private static File getLegacyStorageFile(Context context) {
        return new File(context.getFilesDir().getAbsolutePath(), LEGACY_XML_FILE);
    }

    private static String getLegacyXmlString(Xml migratedQuickDial, String key) {
        // A child element wins over an attribute with the same name. Returns null when neither
        // exists.
        String migratedValue = migratedQuickDial.getChildValue(key);
        if (migratedValue == null) {
            migratedValue = migratedQuickDial.getAttribute(key);
        }
        return migratedValue;
    }

    /** Compares two payloads using an integer value using fallback values. */
    private static int compareIntValue(Xml migratedA, Xml migratedB, String key) {
        String migratedAValue = getLegacyXmlString(migratedA, key);
        String migratedBValue = getLegacyXmlString(migratedB, key);

        // A missing value sorts as 1000, after any smaller position. A non-numeric value throws
        // NumberFormatException, which ends the whole migration before its marker is set.
        int a = Integer.parseInt(migratedAValue != null ? migratedAValue : "1000");
        int b = Integer.parseInt(migratedBValue != null ? migratedBValue : "1000");

        return Integer.compare(a, b);
    }

    private static Xml[] sortLegacyQuickDials(Xml[] migratedQuickDials) {
        // Example: page 1, row 0 sorts before page 1, row 2, and any page 0 item sorts before
        // both.
        Arrays.sort(migratedQuickDials, (oMigratedA, oMigratedB) -> {
            int r = 0;
            r = compareIntValue(oMigratedA, oMigratedB, "page");
            if (r != 0) return r;
            r = compareIntValue(oMigratedA, oMigratedB, "row");
            if (r != 0) return r;
            r = compareIntValue(oMigratedA, oMigratedB, "col");
            return r;
        });
        return migratedQuickDials;
    }
}
