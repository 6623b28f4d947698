package cz.dorvezo.softphone.quickdial;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Access to the quick dial storage.
 */
public class QuickDialUtil {
    private static final String STORAGE_FILE = "QuickDialStorage.xml";

    private static Storage sStorage;

    /**
     * @return the storage; the first call runs the legacy migrations before anything is loaded.
     */
    public static Storage getStorage() {
        if (sStorage == null) {
            Context context = AndroidUtil.getContext();
            // Set first: the migration merges into this storage through getStorage.
            sStorage = new Storage(new File(context.getFilesDir(), STORAGE_FILE));
            Migration.migrate(context);
        }
        return sStorage;
    }

    /**
     * The quick dials in grid order, kept in their own XML file. The file is read when the items
     * are first needed.
     */
    public static class Storage {
        private static final Log LOG = new Log(Storage.class);

        private final File mFile;
        private List<QuickDialItem> mItems;

        Storage(File file) {
            mFile = file;
        }

        /**
         * @return the items in grid order; the list can't be changed.
         */
        public List<QuickDialItem> getItems() {
            return Collections.unmodifiableList(items());
        }

        /**
         * Moves the item at from to the index to; the items between shift by one.
         */
        public void moveItem(int from, int to) {
            items().add(to, items().remove(from));
        }

        /**
         * Merges the item into the stored one of the same id: its values replace those of the same
         * key, the others stay, and the stored item keeps its place. An item whose id is not
         * stored is added at the end, an item without an id gets a new one. The merged item takes
         * the attributes given.
         */
        public void mergeItem(QuickDialItem item, MergeableNodeAttributes attributes) {
            if (item.getId() == null) {
                item.setId(UUID.randomUUID().toString());
            }
            QuickDialItem stored = null;
            for (QuickDialItem existing : items()) {
                if (existing.getId().equals(item.getId())) {
                    stored = existing;
                }
            }
            if (stored == null) {
                stored = item;
                items().add(item);
            } else {
                stored.mValues.putAll(item.mValues);
            }
            stored.mAttributes = attributes;
        }

        public void save() {
            try {
                Xml xml = Xml.create("quickdials");
                for (QuickDialItem item : items()) {
                    Xml node = xml.addChild("item");
                    node.setAttribute("id", item.getId());
                    node.setAttribute("origin", item.mAttributes.origin);
                    for (Map.Entry<String, String> value : item.mValues.entrySet()) {
                        node.replaceChild(value.getKey(), value.getValue());
                    }
                }
                xml.save(mFile);
                xml.close();
            } catch (Exception e) {
                LOG.error("Quick dials not saved: %s", e);
            }
        }

        private List<QuickDialItem> items() {
            if (mItems == null) {
                mItems = new ArrayList<>();
                Xml xml = Xml.load(mFile);
                if (xml != null) {
                    for (Xml node : xml.getChildren()) {
                        QuickDialItem item = new QuickDialItem(new MergeableNodeAttributes(node.getAttribute("origin")));
                        item.setId(node.getAttribute("id"));
                        for (Xml value : node.getChildren()) {
                            item.mergeValue(value.getName(), value.getValue());
                        }
                        mItems.add(item);
                    }
                    xml.close();
                }
            }
            return mItems;
        }
    }
}
