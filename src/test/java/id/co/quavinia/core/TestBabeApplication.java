package id.co.quavinia.core;

import com.moe.pushlibrary.internal.MoEServiceBinding;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

/**
 * Robolectric takes this in place of BabeApplication in every test. It starts each test as a new
 * process would: the app's singletons that hold an earlier test's context and URLs are dropped
 * (Robolectric keeps loaded classes between tests), and MoEService is bound first, as the system
 * would, since Robolectric's bindService hands back no binder of its own. The binding runs the main
 * looper, where an earlier test's late replies may still land, so it comes before the drop.
 */
public class TestBabeApplication extends BabeApplication {
    @Override
    public void onCreate() {
        MoEServiceBinding.install(this);
        resetStatics();
        super.onCreate();
    }

    /** Drops the singletons that hold an earlier test's context and URLs. */
    static void resetStatics() {
        try {
            clearStatic("id.co.quavinia.util.Managers", "prefManager", "settingsManager", "articleManager");
            clearStatic("id.co.quavinia.core.loader.BabeApiClient", "instance");
            clearStatic("id.co.quavinia.core.loader.BabeRequestFactory", "instance");
            clearStatic("id.co.quavinia.util.TrackerHub", "logTracker");
            clearStatic("id.co.quavinia.util.ContentLoader", "instance");
            clearStatic("id.co.talrolor.core.edition.LocalePrefs", "selectedLocaleId");
            clearStatic("id.co.talrolor.core.edition.LocaleUrls", "baseUrl", "assetsUrl", "webUrl", "trackerUrl");
            clearStatic("com.moe.pushlibrary.MoEHelper", "instance");
            // A log send that an earlier test left in flight never completes, so its locks are
            // taken anew, as a new process would.
            setStatic("id.co.a.a.logging.LogTracker", "lock3", new Semaphore(1));
            setStatic("id.co.a.a.logging.JsonLogFileSender", "lock", new Semaphore(1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ContentListManager.getInstance().resetAll();
    }

    private static void clearStatic(String className, String... fields) throws Exception {
        for (String name : fields) {
            setStatic(className, name, null);
        }
    }

    private static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
