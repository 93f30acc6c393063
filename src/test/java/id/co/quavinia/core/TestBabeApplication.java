package id.co.quavinia.core;

import com.moe.pushlibrary.internal.MoEServiceBinding;

/**
 * Robolectric takes this in place of BabeApplication in every test: it binds MoEService first, as the
 * system would, since Robolectric's bindService hands back no binder of its own.
 */
public class TestBabeApplication extends BabeApplication {
    @Override
    public void onCreate() {
        MoEServiceBinding.install(this);
        super.onCreate();
    }
}
