/*
 * Checks that ContentManager stores categories, so that a second instance on the same context
 * reads them back. It also checks that categories are ranked by the reading hits recorded for
 * them.
 */
package id.co.quavinia.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentManagerTest {

    private ContentManager manager;

    @Before
    public void setUp() {
        manager = new ContentManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Only the id, title and selected flag vary; the other arguments are fixed.
     */
    private static Category category(int id, String title, boolean selected) {
        return new Category(id, (byte) 0, title, "", selected, 0, "#000000", (byte) 1);
    }

    private static List<Integer> ids(List<Category> categories) {
        List<Integer> ids = new ArrayList<>();
        for (Category c : categories) {
            ids.add(c.getId());
        }
        return ids;
    }

    @Test
    public void categoriesAreStoredAndOrderedByReading() {
        manager.addCategory(category(2, "Nasional", true));
        manager.addCategory(category(4, "Olahraga", true));
        manager.addCategory(category(5, "Tekno", false));
        manager.addCategory(category(3, "Kilat", true));
        // a refresh from the server keeps the user's choice
        manager.addCategory(category(5, "Teknologi", true));

        // A new instance sees only what the first one stored. Category 5 keeps its place in the
        // order and its unselected state, but it takes the new title.
        ContentManager reloaded = new ContentManager(RuntimeEnvironment.getApplication());
        assertEquals(List.of(2, 4, 5), ids(reloaded.getCategories()));
        assertEquals("Teknologi", reloaded.getCategoryName(5));
        assertEquals(List.of(2, 4), reloaded.getVisibleCategoryIds());

        reloaded.updateCategoryHits(4, 5);
        reloaded.updateCategoryHits(2, 3);
        reloaded.updateCategoryHits(5, 3);
        reloaded.updateCategoryHits(4, 1);
        // Hits add up: category 4 has 5 + 1 = 6, and categories 2 and 5 have 3 each, so 4 comes
        // first and the tie keeps 2 before 5. With true, category 5, which is not selected, is
        // left out.
        assertEquals(List.of(4, 2, 5), ids(reloaded.getSignificantCategories(4, false)));
        assertEquals(List.of(4, 2), ids(reloaded.getSignificantCategories(4, true)));
    }

    @Test
    public void rarelyReadCategoriesAreLeftOut() {
        manager.addCategory(category(2, "Nasional", true));
        manager.addCategory(category(4, "Olahraga", true));
        manager.updateCategoryHits(2, 95);
        manager.updateCategoryHits(4, 5);
        // Category 4 has 5 of 100 hits here and is dropped, while in the test above 3 of 12 hits
        // was enough to stay.
        assertEquals(List.of(2), ids(manager.getSignificantCategories(4, false)));
    }
}
