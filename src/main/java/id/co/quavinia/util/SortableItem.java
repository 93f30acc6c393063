/*
 * Pairs a Category with its list position and a changeable selected flag, and orders items by
 * position in ascending order.
 */
package id.co.quavinia.util;

import id.co.quavinia.core.Category;

public class SortableItem implements Comparable {

    private final int position;
    private final Category item;
    private boolean selected;

    @Override
    public int compareTo(Object another) {
        return comparePosition((SortableItem) another);
    }

    public SortableItem(int position, Category item, boolean selected) {
        this.position = position;
        this.item = item;
        this.selected = selected;
    }

    public int getPosition() {
        return position;
    }

    public Category getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns 1, 0 or -1 when this position is greater, equal or smaller; for example, position 5
     * against 3 gives 1. A null argument gives -1, and compareTo on an object of another class
     * fails on the cast.
     */
    public int comparePosition(SortableItem anotherItem) {
        int ret = -1;

        if (anotherItem != null) {
            if (this.position > anotherItem.getPosition()) {
                ret = 1;
            } else if (this.position == anotherItem.getPosition()) {
                ret = 0;
            }
        }

        return ret;
    }
}
