/*
 * Base RecyclerView adapter that keeps its own selected index and moves it with D-pad keys, for
 * navigation without touch. When attached, it captures the RecyclerView and its layout manager and
 * installs a key listener. Arrow keys go through tryMoveSelection, Enter and centre go to
 * itemClicked, and Menu goes to menuItemClicked. Each move calls moveSelectionView, which asks for
 * the old and new rows to be rebound so that onBindViewHolder repaints their selected state, and
 * scrolls the new row into view. Subclasses supply the two click handlers, and the layout manager
 * must be set before the adapter is attached because it is read only then.
 */
package tv.obvatec.bambimediaplayer.Components;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

public abstract class FocusableRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Index of the highlighted item; -1 means nothing is selected, and the value is not adjusted
     * when the item count changes, so it can point past the end.
     */
    protected int selectedItemIndex = 0;
    public RecyclerView mRecyclerView;
    private int currentPosition;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        // Read only here; if the layout manager is replaced later, navigation keeps using this
        // one, and a null here breaks every move.
        mLayoutManager = recyclerView.getLayoutManager();

        // Handle D-pad and key navigation
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean keyConsumed = false;
                // Only key-down events act, so one press and release moves the selection once.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            keyConsumed = tryMoveSelection(keyEvent);
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            keyConsumed = true;
                            // A valid index is clicked. An index of -1 with items present moves to
                            // the first item instead. An index past the end is clamped to the last
                            // item without a repaint, so the next Enter clicks that item.
                            if (selectedItemIndex >= 0 && selectedItemIndex < getItemCount()) {
                                itemClicked(selectedItemIndex);
                            } else if (getItemCount() > 0 && selectedItemIndex == -1) {
                                selectedItemIndex++;
                                moveSelectionView(-1, selectedItemIndex);
                            } else if (selectedItemIndex >= getItemCount()) {
                                selectedItemIndex = getItemCount() - 1;
                            }
                            break;
                        case KeyEvent.KEYCODE_MENU:
                            // Called even when the index is -1 or out of range, so the subclass
                            // has to check it.
                            menuItemClicked(selectedItemIndex);
                            keyConsumed = true;
                            break;
                    }
                }
                return keyConsumed;
            }
        });
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Selection is shown only through the item view's selected state, set on every bind so
        // that recycled views do not keep an old highlight.
        if (selectedItemIndex != position) {
            holder.itemView.setSelected(false);
        } else {
            holder.itemView.setSelected(true);
        }
    }

    public void initSelectionIndex() {
        if (getItemCount() > 0) {
            // The old highlight is queued for rebinding before the index changes; those rebinds
            // run later and read the new value 0.
            moveSelectionView(selectedItemIndex, 0);
            selectedItemIndex = 0;
        }
    }

    /**
     * Returns true when the key moved or set the selection, and false at an edge so the key can
     * pass on to other views.
     */
    private boolean tryMoveSelection(KeyEvent keyEvent) {
        boolean keyWasConsumed = false;
        int previousIndex = selectedItemIndex;

        // check for bounds
        if (getItemCount() == 0) {
            selectedItemIndex = -1;
        } else if (selectedItemIndex == -1) {
            selectedItemIndex = 0;
            moveSelectionView(previousIndex, selectedItemIndex);
            keyWasConsumed = true;
        } else {
            // check if we are using GridLayout or LinearLayout
            if (mLayoutManager.getClass().equals(LinearLayoutManager.class)) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // In a list, down and right both step forward and up and left both step back,
                    // stopping at either end.
                    if (selectedItemIndex + 1 != getItemCount()) {
                        selectedItemIndex++;
                    } else {
                        return keyWasConsumed;
                    }
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                        || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (selectedItemIndex != 0) {
                        selectedItemIndex--;
                    } else {
                        return keyWasConsumed;
                    }
                }
            } else if (mLayoutManager.getClass().equals(GridLayoutManager.class)) {
                // Grid
                GridLayoutManager gridLayoutManager = (GridLayoutManager) mLayoutManager;
                int spanCount = gridLayoutManager.getSpanCount();
                // Rows are counted rounding up: 7 items in 3 columns give 7/3 = 2, plus 1 for the
                // remainder, so 3 rows.
                int rowCount = getItemCount() / spanCount;
                if (getItemCount() % spanCount > 0) {
                    rowCount++;
                }
                int row = selectedItemIndex / spanCount;
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    if (row != 0) {
                        selectedItemIndex -= spanCount;

                    } else {
                        return keyWasConsumed;
                    }
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Left steps back through the flat index, so from the first column it wraps to
                    // the end of the previous row.
                    if (selectedItemIndex != 0) {
                        selectedItemIndex--;
                    } else {
                        return keyWasConsumed;
                    }
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Down from any row above the last jumps one row, or to the last item when
                    // that row is short. With 7 items in 3 columns, index 5 goes to 6 because 8 is
                    // past the end, and index 6 in row 2 stays put.
                    if (row != rowCount - 1) {
                        if (selectedItemIndex + spanCount < getItemCount()) {
                            selectedItemIndex += spanCount;
                        } else {
                            selectedItemIndex = getItemCount() - 1;
                        }
                    } else {
                        return keyWasConsumed;
                    }
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right likewise wraps from the end of one row to the start of the next,
                    // stopping only at the last item.
                    if (selectedItemIndex != getItemCount() - 1) {
                        selectedItemIndex++;
                    } else {
                        return keyWasConsumed;
                    }
                }
            }
            // Update the view
            moveSelectionView(previousIndex, selectedItemIndex);
            keyWasConsumed = true;
        }
        return keyWasConsumed;
    }

    /**
     * There is no bounds check here; moveSelectionView skips out-of-range positions, but the
     * stored index still takes the value as given.
     */
    public void setNewSelectionIndex(int newIndex) {
        moveSelectionView(selectedItemIndex, newIndex);
        selectedItemIndex = newIndex;
    }

    /**
     * notifyItemChanged leads to a rebind through onBindViewHolder, which repaints the highlight;
     * only the new position is scrolled to.
     */
    protected void moveSelectionView(int oldPosition, int newPosition) {
        if (oldPosition >= 0 && oldPosition < getItemCount())
            notifyItemChanged(oldPosition);  // Remove old highlight
        if (newPosition >= 0 && newPosition < getItemCount()) {
            notifyItemChanged(newPosition);  // Add new highlight
            mLayoutManager.smoothScrollToPosition(mRecyclerView, null, newPosition);
        }
    }

    protected abstract void itemClicked(int position);

    protected abstract void menuItemClicked(int position);
}
