/*
 * Helpers that drive the app through its screens under Robolectric, as a user would, against one
 * local news API server shared by the whole JVM. server() starts that server once and writes its
 * host into the default shared preferences under "api_host". openApp, openSignedIn and
 * pickCategories all go through server() before they build any activity. The app answers on
 * background threads, so waitFor idles the main looper in 200 ms steps and polls a check until it
 * answers. click, find, withText and screenText walk view trees to tap views and read what is on
 * screen.
 */
package id.co.quavinia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import id.co.quavinia.ui.activity.ArticleListPagerActivity;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.SplashActivity;
import id.co.quavinia.util.LoginData;
import id.co.quavinia.util.Managers;
import newsapi.NewsApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Supplier;

import technology.mainspring.babenews.R;

/**
 * Test support: the app run as a user runs it, against one news API server stand-in for the whole
 * test run (stubs/java/newsapi), with the main looper driven while background requests finish.
 */
public final class RunningApp {
    /**
     * Shared by every test in the JVM and created only inside the class lock in server(); nothing
     * here stops it.
     */
    private static NewsApiServer server;

    /** The server, started on a free loopback port on first use; the app is pointed at it. */
    public static synchronized NewsApiServer server() {
        // Port 0 lets the OS choose a free port. An IOException while binding becomes an unchecked
        // failure of the calling test.
        if (server == null) {
            try {
                server = new NewsApiServer().start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs on every call, not only the first, because Robolectric gives each test fresh shared
        // preferences, so the host has to be written again.
        pointAppAt(server.host());
        return server;
    }

    public static void pointAppAt(String host) {
        // commit() writes synchronously, so the host is stored before any activity built
        // afterwards reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_host", host).commit();
    }

    /** Splash, then the main screen it hands on to. */
    public static FragmentActivity openApp() {
        server();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Robolectric's setup does not give the window focus, so focus is sent here before waiting
        // for the splash screen to start the next activity.
        splash.windowFocusChanged(true);
        // Polls until the splash screen has started something; getNextStartedActivity removes the
        // intent from the shadow's queue, so it can be read only once.
        Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash screen's own intent is reused, so MainActivity receives whatever extras the
        // splash screen put in it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The main screen with user 7 of the server's data signed in (sign-in services are stand-ins without accounts). */
    public static FragmentActivity openSignedIn() {
        FragmentActivity main = openApp();
        LoginData user = new LoginData();
        user.babeId = 7;
        user.babeToken = "token7";
        user.fbId = "fb7";
        user.babeName = "Budi";
        Managers.getPrefManager().saveLoginUser(user);
        return main;
    }

    /** The first-run pick of the named categories on the Kategori tab, which then lists them. */
    public static FragmentActivity pickCategories(String... names) {
        FragmentActivity main = openApp();
        ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        // Waits until the list exists and has laid out at least one row, because the tab's content
        // arrives from the server.
        RecyclerView list = waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.rvCategoryList);
            return rv != null && rv.getChildCount() > 0 ? rv : null;
        });
        // Visits every adapter position and scrolls it into view first, because
        // findViewHolderForAdapterPosition only returns holders for rows that are currently bound.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            for (String name : names) {
                // A row is clicked once for each name that matches it, ignoring case, so a name
                // given twice clicks its row twice.
                if (find(list.findViewHolderForAdapterPosition(i).itemView, name) != null) clickRow(list, i);
            }
        }
        main.findViewById(R.id.btnSave).performClick();
        idle();
        return main;
    }

    /** A picked category's screen, as its tile on the Kategori tab opens it. */
    public static Activity openCategory(FragmentActivity main, String name) {
        // withText answers null when no tile has the name, and the test then fails here with a
        // NullPointerException rather than an assertion.
        withText(main.findViewById(R.id.gvCategory), name).performClick();
        // getNextStartedActivity answers null if the tap started nothing, and the next line then
        // fails the same way.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleListPagerActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ArticleListPagerActivity.class, open).setup().get();
    }

    /** A category screen's Spesial tab, once its list of focus items shows the given one. */
    public static RecyclerView specialTab(Activity category, String shown) {
        // Finds the tab by its text anywhere in the window's decor view, matched ignoring case,
        // then hands it to tabList.
        return tabList(category, withText(category.getWindow().getDecorView(), "Spesial"), shown);
    }

    /** A screen's tab, tapped, once the list it shows (rvContainer) holds the given text. */
    public static RecyclerView tabList(Activity screen, View tab, String shown) {
        tab.performClick();
        return waitFor(() -> {
            // rvContainer is looked up again on every poll, because the list may only appear after
            // the tab switch.
            RecyclerView rv = screen.findViewById(R.id.rvContainer);
            return rv != null && screenText(rv).contains(shown) ? rv : null;
        });
    }

    public static void idle() {
        // Runs the main-looper tasks due within the next 200 ms of simulated time and advances
        // that clock; it does not wait for work on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Drives the main looper until check answers non-null (60 s of real time at most). */
    public static <T> T waitFor(Supplier<T> check) {
        // The deadline uses wall-clock time, so background threads, such as HTTP calls to the
        // server, get real time to finish between polls.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = check.get();
            // null means "not yet". Any non-null value ends the wait, Boolean false included.
            if (value != null) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt stops the polling early and is reported as the same timeout
                // failure.
                break;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The texts of the visible views under v, once they hold every one of texts. */
    public static String waitForText(View v, String... texts) {
        return waitFor(() -> {
            String t = screenText(v);
            // Every text must be present as a substring, in any order. For example, waitForText(v,
            // "Sari", "Budi") returns once both names appear anywhere under v.
            for (String text : texts) if (!t.contains(text)) return null;
            return t;
        });
    }

    public static void clickRow(RecyclerView list, int position) {
        // Scrolls and idles first so the row's holder is bound; a position past the adapter's end
        // has no holder and fails with a NullPointerException.
        list.scrollToPosition(position);
        idle();
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /**
     * A tap. Many of the app's click handlers act only when the view's animation ends (the bounce of
     * PopupHelper.createBounceAnimation, the slide of a settings switch), which a device runs on the
     * frames it draws; Robolectric draws none, so the tap runs that animation to its end here.
     */
    public static void click(View v) {
        v.performClick();
        // performClick starts the animation, but no frame ever advances it, so it is run to
        // completion right after the tap.
        finishAnimation(v);
        idle();
    }

    public static void finishAnimation(View v) {
        Animation a = v.getAnimation();
        // A view with no animation, or one whose animation has already ended, is left as it is.
        if (a != null && !a.hasEnded()) {
            Transformation t = new Transformation();
            long now = AnimationUtils.currentAnimationTimeMillis();
            // The first call at the current time starts the animation. The second call, past its
            // full duration hint, drives it to its end, so its end callbacks run.
            a.getTransformation(now, t);
            a.getTransformation(now + a.computeDurationHint() + 1, t);
        }
    }

    /** The clickable view holding the given text. */
    public static View withText(View v, String text) {
        // Climbs from the matching TextView up through its parents until one is clickable, so the
        // tap lands on the row or tile that handles it; no match answers null.
        View found = find(v, text);
        while (found != null && !found.isClickable()) found = (View) found.getParent();
        return found;
    }

    public static View find(View v, String text) {
        // Searches depth-first with children in order. The first TextView whose whole text equals
        // the given text, ignoring case, wins, so partial text never matches. Hidden views are
        // searched too, unlike in screenText.
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the visible views, one a line. */
    public static String screenText(View v) {
        // A hidden view drops its whole subtree, but only the view's own visibility is checked,
        // not its ancestors'.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        // Empty texts are skipped and every other text ends with a newline; for example, a group
        // holding labels "A" and "B" gives "A\nB\n".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screenText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private RunningApp() {
    }
}
