/*
 * Inflates the quick dial tab and lays the stored items out in a three-column grid through one
 * QuickDialGridAdapter. The same adapter instance goes to the drag callback and to the edit
 * toggle, so the toggle's edit mode is visible to the dragging code.
 */
package cz.dorvezo.softphone.quickdial;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;

/**
 * The quick dial tab of the home screen: the grid of quick dials, which the user reorders by
 * dragging while the edit button is on.
 */
public class QuickDialFragment extends HomeFragment {
    private static final int COLUMNS = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quickdial, container, false);
        QuickDialGridAdapter adapter = new QuickDialGridAdapter();
        RecyclerView grid = view.findViewById(R.id.quickdial_grid);
        grid.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        grid.setAdapter(adapter);
        // The ItemTouchHelper turns touch gestures on the grid into drag events for DragCallback,
        // which holds the adapter.
        new ItemTouchHelper(new DragCallback(adapter)).attachToRecyclerView(grid);
        CompoundButton edit = view.findViewById(R.id.quickdial_edit);
        // Each change of the toggle passes the new checked state straight to the adapter.
        edit.setOnCheckedChangeListener((button, checked) -> adapter.setEditMode(checked));
        return view;
    }
}
