/*
 * Runs signed-in flows through the UI and then checks both what the server recorded and what it
 * now answers. An article is opened from the home list and acted on. The profile is then reached
 * through the side menu's profile row on the tab that should show the result. openProfile builds a
 * new ProfilePagerActivity on each call, so a second call loads the tab afresh. get reads the
 * server directly over HTTP, so checks on server state do not depend on the app's views. requested
 * scans the server's log of request paths while holding the server's lock.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.click;
import static id.co.quavinia.RunningApp.clickRow;
import static id.co.quavinia.RunningApp.idle;
import static id.co.quavinia.RunningApp.openSignedIn;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.server;
import static id.co.quavinia.RunningApp.waitFor;
import static id.co.quavinia.RunningApp.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;

import id.co.quavinia.news.pager.ProfileTabsAdapter;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.ProfilePagerActivity;
import id.co.quavinia.util.Managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import technology.mainspring.babenews.R;

/**
 * A signed-in reader's jobs: favourites, reading history and own comments in the profile, and
 * signing out, against the news API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    /** The home list's row tapped, and the article screen it starts. */
    private static ArticlePagerDetailActivity openArticle(FragmentActivity main, int row) {
        // This waits until the list shows the bicycle-lane article, so clickRow never hits an
        // empty or still-loading list. The tests expect row 0 to be that article.
        RecyclerView list = waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.listContainer);
            return rv != null && screenText(rv).contains("Jalur sepeda") ? rv : null;
        });
        clickRow(list, row);
        // Polls until the tap's activity start has been recorded.
        Intent next = waitFor(() -> shadowOf(main).getNextStartedActivity());
        return Robolectric.buildActivity(ArticlePagerDetailActivity.class, next).setup().get();
    }

    /** The profile as the side menu's profile row opens it, on the given tab. */
    private static ProfilePagerActivity openProfile(FragmentActivity main, int tab) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation, and idle lets it settle before the profile row
        // is clicked.
        idle();
        click(main.findViewById(R.id.rlMenuProfile));
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ProfilePagerActivity.class.getName(), intent.getComponent().getClassName());
        ProfilePagerActivity profile = Robolectric.buildActivity(ProfilePagerActivity.class, intent).setup().get();
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(tab);
        idle();
        return profile;
    }

    /** The view of the profile's tab. */
    static View tab(ProfilePagerActivity profile, int tab) {
        ViewPager pager = profile.findViewById(R.id.pager);
        // Reads the fragment the adapter holds for that index. It is used once the pager has been
        // moved to that tab.
        return ((ProfileTabsAdapter) pager.getAdapter()).getFragmentAt(tab).getView();
    }

    /** What the server answers to a GET, as the app would read it. */
    static String get(String path) {
        try (InputStream in = new URL("http://" + server().host() + path).openStream()) {
            // The whole body is read and decoded as UTF-8. IOException is rethrown unchecked so
            // get can be called inside waitFor lambdas.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the app requested a path starting so. */
    static boolean requested(String prefix) {
        // The server's monitor is held while the paths are streamed, so the scan does not overlap
        // with other code that holds the same lock.
        synchronized (server()) {
            return server().paths.stream().anyMatch(p -> p.startsWith(prefix));
        }
    }

    @Test
    public void favouriteToggleReachesTheProfileFavourites() {
        FragmentActivity main = openSignedIn();
        ArticlePagerDetailActivity article = openArticle(main, 0);
        click(article.findViewById(R.id.layoutFavorite));
        article.onBackPressed();
        // Waits until the server has seen the like request before asking it for the user's
        // favourites.
        waitFor(() -> requested("/api/like") ? true : null);
        assertTrue(get("/api/news/getFavorite/user_id/7/type/1/data.json").contains("Jalur sepeda"));
        ProfilePagerActivity profile = openProfile(main, 3);
        waitForText(tab(profile, 3), "Jalur sepeda baru dibuka di pusat kota");
        // The profile tab fetched the favourites from the server, not only from local state.
        assertTrue(requested("/api/news/getFavorite/user_id/7/"));

        // un-favourited from the favourites list, the server drops it and the tab shows none
        RecyclerView favourites = tab(profile, 3).findViewById(R.id.listContainer);
        clickRow(favourites, 0);
        Intent next = waitFor(() -> shadowOf(profile).getNextStartedActivity());
        article = Robolectric.buildActivity(ArticlePagerDetailActivity.class, next).setup().get();
        click(article.findViewById(R.id.layoutFavorite));
        article.onBackPressed();
        // The ternary is inverted: the wait ends once the favourites answer no longer contains an
        // "id" key, that is, once the list is empty.
        waitFor(() -> get("/api/news/getFavorite/user_id/7/type/1/data.json").contains("\"id\"") ? null : true);
        ProfilePagerActivity again = openProfile(main, 3);
        // A fresh profile shows the empty-list message on the favourites tab instead of the
        // article.
        String shown = waitForText(tab(again, 3), again.getString(R.string.txt_load_article_empty));
        assertFalse(shown.contains("Jalur sepeda"));
    }

    @Test
    public void historyTabListsWhatWasReadAndCommentsTabTheUsersComments() {
        FragmentActivity main = openSignedIn();
        ArticlePagerDetailActivity article = openArticle(main, 0);
        waitForText(article.getWindow().getDecorView(), "jalur sepeda sepanjang 12 km");
        waitForText(article.getWindow().getDecorView(), "Harga cabai");
        ScrollView body = article.findViewById(R.id.svLayout);
        // Scrolling to the height of the ScrollView's child brings the article's end into view.
        // After that the server's view history is polled for the article.
        body.scrollTo(0, body.getChildAt(0).getHeight());
        waitFor(() -> get("/api/news/getViewHistory/user_id/7/type/1/data.json").contains("Jalur sepeda") ? true : null);

        ProfilePagerActivity profile = openProfile(main, 1);
        // The history tab lists the article that was read, and the assertion after it confirms the
        // list came from the server's history request.
        waitForText(tab(profile, 1), "Jalur sepeda baru dibuka di pusat kota");
        assertTrue(requested("/api/news/getViewHistory/user_id/7/"));

        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(2);
        String comments = waitForText(tab(profile, 2), "Selamat untuk timnya.");
        assertTrue(comments.contains("Semoga aman untuk pesepeda."));
        // The comments tab shows the user's two comments but must not show this third comment
        // text.
        assertFalse(comments.contains("Akhirnya ada jalurnya!"));
        assertTrue(requested("/api/commentHistory/userId/7"));
    }

    @Test
    public void logoutFromTheSideMenuMakesTheProfileAskToSignInAgain() {
        FragmentActivity main = openSignedIn();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        click(main.findViewById(R.id.txtLoginAction));
        // The logout confirmation is read right after the click, without waiting, and must carry
        // the logout title.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(screenText(confirm.getWindow().getDecorView()).contains(main.getString(R.string.setting_title_logout)));
        confirm.findViewById(R.id.popUpButtonOK).performClick();
        idle();
        // Confirming clears the stored token.
        assertFalse(Managers.getPrefManager().hasToken());

        click(main.findViewById(R.id.rlMenuProfile));
        // Signed out, the profile row starts no activity. It shows a new dialog instead, a sign-in
        // prompt with its login button visible.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login != confirm && login.isShowing());
        assertTrue(login.findViewById(R.id.btnGoogleLogin).isShown());
    }
}
