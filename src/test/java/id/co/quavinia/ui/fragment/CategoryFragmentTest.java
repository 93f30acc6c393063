/*
 * Stores three type 0 categories with ids 4 to 6 and one of type 1, then calls
 * CategoryFragment.loadSortedItems under a saved order that fits and again under one that does
 * not, comparing the listed ids through ids().
 */
package id.co.quavinia.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import id.co.quavinia.core.Category;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.SortableItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The category tab lists the type 0 categories in the saved order; with an order that no longer
 * fits the categories it falls back to their natural order.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

    /**
     * Reduces the items to their category ids in list order, so one assertArrayEquals checks a
     * whole ordering.
     */
    private static int[] ids(List<SortableItem> items) {
        int[] ids = new int[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getItem().getId();
        }
        return ids;
    }

    @Test
    public void savedOrderAppliesAndStaleOrderFallsBack() {
        // Ids from 4: category 3 is never stored.
        for (int id = 4; id <= 6; id++) {
            Managers.getSettingsManager().addCategory(new Category(id, (byte) 0, "Cat " + id, "", true, 0, "#123456", (byte) 0));
        }
        // Not a type 0 category: never listed.
        Managers.getSettingsManager().addCategory(new Category(9, (byte) 1, "Other", "", true, 0, "#123456", (byte) 0));

        // The order gives positions in the natural list [4, 5, 6]: 2 gives 6, 0 gives 4 and 1
        // gives 5, and category 9 never shows up.
        Managers.getPrefManager().setCategoryOrder(new int[]{2, 0, 1});
        assertArrayEquals(new int[]{6, 4, 5}, ids(CategoryFragment.loadSortedItems()));

        Managers.getPrefManager().setCategoryOrder(new int[]{5, 0, 1});
        // Position 5 lies past the end of a three-item list, so the natural order comes back.
        assertArrayEquals(new int[]{4, 5, 6}, ids(CategoryFragment.loadSortedItems()));
        // The unusable order is also wiped from the preferences.
        assertNull(Managers.getPrefManager().getCategoryOrder());
    }
}
