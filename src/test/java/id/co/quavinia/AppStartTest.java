package id.co.quavinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.SplashActivity;
import id.co.quavinia.ui.fragment.CategoryFragment;
import id.co.quavinia.util.Managers;
import newsapi.NewsApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.Supplier;

import technology.mainspring.babenews.R;

/**
 * The app opened as a user opens it, against the news API server stand-in (stubs/java/newsapi).
 * The start (README): mvn -q test -Dtest=AppStartTest#start prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** One server for the class: the app keeps its base URL in statics that outlive a test. */
    private static NewsApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new NewsApiServer().start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        pointAppAt(server.host());
    }

    @Test
    public void start() {
        View home = openApp().getWindow().getDecorView();
        String screen = waitFor(() -> {
            String text = screenText(home);
            return text.contains("Jalur sepeda") ? text : null;
        });
        System.out.println(screen);
        assertTrue(screen.contains("Jalur sepeda baru dibuka di pusat kota"));
        assertTrue(screen.contains("Nasional"));
    }

    @Test
    public void firstRunCategoryTabAsksForAtLeastThreeCategories() {
        FragmentActivity main = openApp();
        ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        RecyclerView list = waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.rvCategoryList);
            return rv != null && rv.getChildCount() > 0 ? rv : null;
        });
        clickRow(list, 0);
        clickRow(list, 1);
        main.findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(screenText(ShadowToast.getLatestToast().getView()).contains(main.getString(R.string.babe_category_3_minimum)));
        assertTrue(Managers.getPrefManager().isShowSelection());

        clickRow(list, 2);
        main.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(Managers.getPrefManager().isShowSelection());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof CategoryFragment);
    }

    @Test
    public void unreachableServerShowsTheSplashError() throws Exception {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pointAppAt("127.0.0.1:" + closed.getLocalPort());
        }
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.windowFocusChanged(true);
        Dialog dialog = waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertTrue(screenText(dialog.getWindow().getDecorView())
                .contains(splash.get().getString(R.string.txt_load_err_server_unreachablel)));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    static void clickRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void pointAppAt(String host) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_host", host).commit();
    }

    /** Splash, then the main screen it hands on to. */
    static FragmentActivity openApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.windowFocusChanged(true);
        Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static <T> T waitFor(Supplier<T> check) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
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
