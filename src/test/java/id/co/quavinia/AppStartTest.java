package id.co.quavinia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.SplashActivity;
import newsapi.NewsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Supplier;

/**
 * The start: the app opened as a user opens it, against the news API server stand-in.
 * README: mvn -q test -Dtest=AppStartTest#start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private NewsApiServer server;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; id.co.a.util.Logger.init();
        server = new NewsApiServer().start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_host", server.host()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.windowFocusChanged(true);
        Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String screen = waitFor(() -> {
            String text = screenText(main.getWindow().getDecorView());
            return text.contains("Jalur sepeda") ? text : null;
        });
        System.out.println(screen);
        assertTrue(screen.contains("Jalur sepeda baru dibuka di pusat kota"));
    }

    static <T> T waitFor(Supplier<T> check) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            T value = check.get();
            if (value != null) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The texts of the visible views, one a line. */
    static String screenText(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screenText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
