/*
 * Lets the user reorder quick dial grid items by long-press dragging while the adapter is in edit
 * mode. Each step of a drag is applied to the quick dial storage and to the adapter together, and
 * the storage is saved once the drag ends.
 */
package cz.dorvezo.softphone.quickdial;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

public class DragCallback extends ItemTouchHelper.Callback {
    private static final Log LOG = new Log(DragCallback.class);

    private final QuickDialGridAdapter mAdapter;

    public DragCallback(QuickDialGridAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press dragging only starts while the adapter reports edit mode, so outside edit
        // mode items cannot be picked up.
        return mAdapter.isEditMode();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mAdapter.isEditMode();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Items may move in all four directions, as a grid needs, while a swipe flag value of 0
        // allows no swipe direction.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();

        // Storage and adapter get the same pair, e.g. dragging position 0 over position 2 passes
        // (0, 2) to both, so the stored order matches what is shown.
        QuickDialUtil.getStorage().moveItem(fromPosition, toPosition);
        mAdapter.notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        LOG.fail("Swiping not supported.");
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs when the dragged item is released, so the order built up by the onMove steps is
        // saved once per drag; the full rebind is posted to run after this callback returns.
        QuickDialUtil.getStorage().save();
        AndroidUtil.handler.post(mAdapter::notifyDataSetChanged);
        super.clearView(recyclerView, viewHolder);
    }
}
