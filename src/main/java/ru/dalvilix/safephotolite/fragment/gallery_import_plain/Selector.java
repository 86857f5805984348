/*
 * Tracks which grid positions are selected, keyed by position in a sparse boolean map, plus the
 * select-mode flag. The keys are positions in the current item list, so they must be cleared
 * whenever that list is replaced or reordered.
 */
package ru.dalvilix.safephotolite.fragment.gallery_import_plain;

import android.util.SparseBooleanArray;

public class Selector {

    public SparseBooleanArray checkStates = new SparseBooleanArray();
    public boolean selectMode;

    public boolean isSelected(int position) {
        return checkStates.get(position, false);
    }

    public void select(int position, boolean selected) {
        checkStates.put(position, selected);
    }

    public void toggle(int position) {
        boolean old = isSelected(position);
        checkStates.put(position, !old);
    }

    public void selectAll(int count) {
        for (int i = 0; i < count; i++) {
            select(i, true);
        }
    }

    public void clearAll() {
        checkStates.clear();
    }

    /**
     * Counts only true values, since toggling off stores false instead of removing the key. For
     * example, toggling 2, then 5, then 2 leaves two keys and a count of 1.
     */
    public int getCount() {
        int count = 0;
        for (int i = 0; i < checkStates.size(); ++i) {
            int key = checkStates.keyAt(i);
            boolean value = checkStates.get(key);

            count += value ? 1 : 0;
        }

        return count;
    }
}
