/*
 * Follows one reader from the category picker to a theatre's detail page, checking the text of
 * each screen along the way. The picker opens the Hiburan category, and tapping a film row on its
 * Spesial tab records an intent. The test builds FilmPagerActivity from that intent itself,
 * because Robolectric only records activity starts and does not launch them. The pager's pages are
 * then visited in order: synopsis, the category's articles, and the schedule. Each page's text is
 * polled for with waitFor, because it appears only after loading. Tapping a theatre row leads the
 * same way to FilmTheaterDetailActivity.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.click;
import static id.co.quavinia.RunningApp.openCategory;
import static id.co.quavinia.RunningApp.pickCategories;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.specialTab;
import static id.co.quavinia.RunningApp.waitFor;
import static id.co.quavinia.RunningApp.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import id.co.quavinia.ui.activity.FilmPagerActivity;
import id.co.quavinia.ui.activity.FilmTheaterDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import technology.mainspring.babenews.R;

/**
 * A film of a category's Spesial tab (focus item type 3): synopsis, the category's articles,
 * schedule by city and theatre, and a theatre's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmJobTest {

    @Test
    public void filmShowsSynopsisScheduleAndTheaterDetail() {
        Activity category = openCategory(pickCategories("Nasional", "Olahraga", "Hiburan"), "Hiburan");
        RecyclerView focus = specialTab(category, "Langit Senja");
        click(withText(focus, "Langit Senja"));
        Intent intent = shadowOf(category).getNextStartedActivity();
        assertEquals(FilmPagerActivity.class.getName(), intent.getComponent().getClassName());
        FilmPagerActivity film = Robolectric.buildActivity(FilmPagerActivity.class, intent).setup().get();
        View screen = film.getWindow().getDecorView();
        // The lambda yields null while the synopsis text is missing, which keeps waitFor polling.
        // A ternary that returned false would stop the wait.
        waitFor(() -> screenText(screen).contains("Kisah dua sahabat") ? true : null);

        ((ViewPager) film.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> screenText(screen).contains("Festival musik akhir pekan dipadati penonton") ? true : null);

        ((ViewPager) film.findViewById(R.id.pager)).setCurrentItem(2);
        // This waits for child rows, not just the ListView. The schedule page's list exists before
        // it is filled, and reading it earlier would find no theatres.
        ListView theaters = waitFor(() -> {
            ListView lv = film.findViewById(R.id.lvTheater);
            return lv != null && lv.getChildCount() > 0 ? lv : null;
        });
        Spinner cities = film.findViewById(R.id.spnCity);
        // Before any selection the spinner holds two cities with Jakarta first, so the list shows
        // Jakarta's theatre and its 16:30 showing.
        assertEquals(2, cities.getCount());
        assertEquals("Jakarta", cities.getItemAtPosition(0));
        assertTrue(screenText(theaters).contains("Bioskop Cempaka"));
        assertTrue(screenText(theaters).contains("16:30"));

        // Selecting the second city refills the same ListView in place, so the existing theaters
        // reference is polled until the new theatre appears.
        cities.setSelection(1);
        waitFor(() -> screenText(theaters).contains("Bioskop Braga") ? true : null);

        // Row 0 is tapped after the city switch, so it is the second city's theatre, and its
        // detail page shows that theatre's address.
        theaters.performItemClick(theaters.getChildAt(0), 0, 0);
        Intent detail = shadowOf(film).getNextStartedActivity();
        assertEquals(FilmTheaterDetailActivity.class.getName(), detail.getComponent().getClassName());
        View detailScreen = Robolectric.buildActivity(FilmTheaterDetailActivity.class, detail).setup().get()
                .getWindow().getDecorView();
        waitFor(() -> screenText(detailScreen).contains("Jl. Braga 10") ? true : null);
    }
}
