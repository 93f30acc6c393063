/*
 * Shows a login screen with a Facebook login button and a "later" option, which can start the
 * login at once when the launching intent sets extra_auto_login. Each choice is tracked and
 * reported to the static MoEngagePushReceiver callback, which is cleared when the screen is
 * destroyed. The screen closes when the login state changes to true.
 */
package id.co.quavinia.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.appsee.Appsee;

import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.receiver.MoEngagePushReceiver;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.HashMap;
import java.util.Map;

import technology.mainspring.babenews.R;

public class FacebookLoginActivity extends BaseThemeActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    /**
     * Called again on every configuration change, so it resets the layout and listeners, reruns
     * the auto-login check and logs the navigation event again; rotating with extra_auto_login set
     * starts the login a second time.
     */
    private void setupLayout()
    {
        setContentView(R.layout.activity_login_facebook);

        FrameLayout faceBookLoginButton = (FrameLayout) findViewById(R.id.btnFacebookLogin);
        JTextView loginLaterTextButton = (JTextView) findViewById(R.id.txtLoginLater);

        faceBookLoginButton.setOnClickListener(this);
        loginLaterTextButton.setOnClickListener(this);

        boolean shouldLogin = getIntent().getBooleanExtra("extra_auto_login", false);
        if(shouldLogin) startLogin(1, true, "FB Login", "fbloginscreen");

        //tracking
        Map<String, String> map = new HashMap<>();
        map.put("item", "[]");
        map.put("type", "");
        map.put("loc", "fbloginscreen");
        map.put("pos", "");
        map.put("data", "[]");
        TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KNav, 0, map);

        // The action bar is hidden for this full-screen layout.
        hideActionBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLogger.log("appsee", "screen: FB Login");

        //tracking
        TrackerHub.sendScreenIfValid(this, "FB Login");
        Appsee.startScreen("FB Login");
    }

    @Override
    public void onLoginStateChanged(int state, boolean newState)
    {
        super.onLoginStateChanged(state, newState);
        // The screen closes when the new state is true and stays open otherwise.
        if (newState) finish();
    }

    @Override
    protected void setupContent()
    {

    }

    @Override
    public void onClick(final View v)
    {
        // The click runs only after the bounce animation finishes, inside its Runnable.
        v.startAnimation(PopupHelper.createBounceAnimation(new Runnable()
        {
            @Override
            public void run()
            {
                switch (v.getId())
                {
                    case R.id.btnFacebookLogin:
                        // The push callback is told of success as soon as login starts, before the
                        // login result is known.
                        if(MoEngagePushReceiver.callback != null) MoEngagePushReceiver.callback.onSuccess();
                        startLogin(1, true, "FB Login", "fbloginscreen");
                        break;
                    case R.id.txtLoginLater:
                        //tracking
                        Map<String, String> map = new HashMap<>();
                        map.put("item", "[]");
                        map.put("type", "");
                        map.put("loc", "fbloginscreen");
                        map.put("pos", "");
                        map.put("data", "[]");
                        TrackerHub.logEvent2(FacebookLoginActivity.this, TrackerHub.AnalyticsEvent.KDefer, 0, map);

                        // Choosing "later" logs a defer event, reports failure to the push
                        // callback and closes the screen.
                        if(MoEngagePushReceiver.callback != null) MoEngagePushReceiver.callback.onFailure();
                        FacebookLoginActivity.this.finish();
                }
            }
        }));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setupLayout();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the static callback so no later screen reports to a stale one.
        MoEngagePushReceiver.callback = null;
    }
}
