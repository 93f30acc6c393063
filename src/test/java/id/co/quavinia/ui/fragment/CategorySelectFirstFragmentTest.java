/*
 * Builds an AdListActivity through Robolectric, stores seven type 0 categories with ids 4 to 10
 * and sets the selection flag, then places CategorySelectFirstFragment in the activity's
 * container. The tests either tick adapter rows and click Save, or call the fragment's onComplete
 * callback directly. They judge the outcome by three things: the listener counter, the flag as
 * read through isShowSelection, and the visible category ids.
 */
package id.co.quavinia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import id.co.quavinia.adapter.CategoryAdapter;
import id.co.quavinia.core.Category;
import id.co.quavinia.ui.activity.AdListActivity;
import id.co.quavinia.util.Managers;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import technology.mainspring.babenews.R;

/**
 * The first-run category picker: saving needs at least three categories, and an automatic pick
 * whose top-five request fails falls back to the first five categories.
 */
@RunWith(RobolectricTestRunner.class)
public class CategorySelectFirstFragmentTest {

    /**
     * One-element array so the anonymous listener can bump it; it counts onSelectionDone calls.
     */
    private final int[] done = new int[1];
    private CategorySelectFirstFragment fragment;

    @Before
    public void setUp() {
        // Ids from 4: category 3 is never stored.
        for (int id = 4; id <= 10; id++) {
            Managers.getSettingsManager().addCategory(new Category(id, (byte) 0, "Cat " + id, "", false, 0, "#123456", (byte) 0));
        }
        Managers.getPrefManager().setBabeShowSelection(true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdListActivity.class)
                .putExtra("id.co.quavinia.ui.activity.AdListActivity.title", "Host");
        // setup() takes the activity through create, start and resume, so flContainer exists
        // before the fragment is added.
        AdListActivity host = Robolectric.buildActivity(AdListActivity.class, intent).setup().get();
        fragment = CategorySelectFirstFragment.newInstance(new CategorySelectFirstFragment.CategorySelectListener() {
            @Override
            public void onSelectionDone() {
                done[0]++;
            }
        });
        // commitNow attaches the fragment at once, so getView() already returns its layout when a
        // test starts.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commitNow();
    }

    @Test
    public void saveNeedsAtLeastThreeCategories() {
        CategoryAdapter adapter = (CategoryAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.rvCategoryList)).getAdapter();
        adapter.getCategories().get(0).setSelected(true);
        adapter.getCategories().get(1).setSelected(true);

        fragment.getView().findViewById(R.id.btnSave).performClick();
        // With only two rows ticked the save is refused: there is no callback and the flag stays
        // set.
        assertEquals(0, done[0]);
        assertTrue(Managers.getPrefManager().isShowSelection());

        adapter.getCategories().get(2).setSelected(true);
        fragment.getView().findViewById(R.id.btnSave).performClick();
        assertEquals(1, done[0]);
        assertFalse(Managers.getPrefManager().isShowSelection());
        // Adapter rows 0 to 2 are categories 4, 5 and 6, so the saved ids follow the stored order.
        assertEquals(Arrays.asList(4, 5, 6), Managers.getSettingsManager().getVisibleCategoryIds());
    }

    @Test
    public void failedAutomaticPickSelectsTheFirstFive() {
        // No reply from the top-five request (request 0).
        fragment.onComplete(null, 0, null);

        // The failed reply still ends the picker, and the first five stored ids, 4 to 8, become
        // visible.
        assertEquals(1, done[0]);
        assertFalse(Managers.getPrefManager().isShowSelection());
        assertEquals(Arrays.asList(4, 5, 6, 7, 8), Managers.getSettingsManager().getVisibleCategoryIds());
    }
}
