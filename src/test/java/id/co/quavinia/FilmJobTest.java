package id.co.quavinia;

import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.ui.activity.FilmPagerActivity;
import id.co.quavinia.ui.activity.FilmTheaterDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import technology.mainspring.babenews.R;

/**
 * A film focus item opened as CategoryFocusListFragment opens it (type 3): synopsis, schedule by
 * city and theatre, and a theatre's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmJobTest {

    @Test
    public void filmShowsSynopsisScheduleAndTheaterDetail() {
        FragmentActivity main = openApp();
        Intent intent = new Intent(main, FilmPagerActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
        intent.putExtra("id.co.quavinia.ui.activity.FilmPagerActivity.EXTRA_CAT_FOCUS_ITEM",
                new CategoryMenuItem("", 21, "", "Langit Senja", 3, ""));
        FilmPagerActivity film = Robolectric.buildActivity(FilmPagerActivity.class, intent).setup().get();
        View screen = film.getWindow().getDecorView();
        waitFor(() -> screenText(screen).contains("Kisah dua sahabat") ? true : null);

        ((ViewPager) film.findViewById(R.id.pager)).setCurrentItem(2);
        ListView theaters = waitFor(() -> {
            ListView lv = film.findViewById(R.id.lvTheater);
            return lv != null && lv.getChildCount() > 0 ? lv : null;
        });
        Spinner cities = film.findViewById(R.id.spnCity);
        assertEquals(2, cities.getCount());
        assertEquals("Jakarta", cities.getItemAtPosition(0));
        assertTrue(screenText(theaters).contains("Bioskop Cempaka"));
        assertTrue(screenText(theaters).contains("16:30"));

        cities.setSelection(1);
        waitFor(() -> screenText(theaters).contains("Bioskop Braga") ? true : null);

        theaters.performItemClick(theaters.getChildAt(0), 0, 0);
        Intent detail = shadowOf(film).getNextStartedActivity();
        assertEquals(FilmTheaterDetailActivity.class.getName(), detail.getComponent().getClassName());
        View detailScreen = Robolectric.buildActivity(FilmTheaterDetailActivity.class, detail).setup().get()
                .getWindow().getDecorView();
        waitFor(() -> screenText(detailScreen).contains("Jl. Braga 10") ? true : null);
    }
}
