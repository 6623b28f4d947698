package cz.dorvezo.libsoftphone.mergeable;

/**
 * Tells where a node of a mergeable storage came from; the storage keeps it with the node and
 * replaces it with that of the last merge.
 */
public class MergeableNodeAttributes {
    private static final String ORIGIN_GUI = "gui";

    public final String origin;

    public MergeableNodeAttributes(String origin) {
        this.origin = origin;
    }

    /**
     * @return the attributes of a node the user made or changed in the app.
     */
    public static MergeableNodeAttributes gui() {
        return new MergeableNodeAttributes(ORIGIN_GUI);
    }
}
