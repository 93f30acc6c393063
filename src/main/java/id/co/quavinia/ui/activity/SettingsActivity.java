/*
 * Builds and runs the settings screen: it reads stored preferences through the shared prefs
 * object, inflates the layout, sets each radio button, checkbox and sliding switch from those
 * values, and writes each change back. setupViews rebuilds the whole screen, theme included. Font,
 * theme and manifest changes re-run it with the current scroll offset so the user stays in place.
 * Sliding switches animate first and flip their preference only when the animation ends, then
 * re-attach their click listeners. Login, login-failure, logout and clear-history dialogs are
 * created on demand by id in createDialog. onBackPressed compares the values captured at start
 * with the current ones, sends change events and persists the chosen ringtone.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewSwitcher;

import com.appsee.Appsee;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talmetec.event.payload.Property;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.BulletTagHandler;
import id.co.quavinia.util.LoginHelper;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import technology.mainspring.babenews.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Most view fields are reassigned on every setupViews call, because each call inflates a fresh
 * layout. Any reference taken before a rebuild points to a view that is no longer shown, which
 * matters for listeners and posted Runnables that capture views.
 */
@SuppressLint("NewApi")
public class SettingsActivity extends BaseThemeActivity {
	/**
	 * Log tag passed to AppLogger by the ringtone, history and picker-result code.
	 */
	private final String tag = "SettingsActivity";
	
	/**
	 * Kept as a field because refreshLoginStatus needs this row after setupViews has returned, for
	 * example from logout and login callbacks.
	 */
	private LinearLayout loginLayout;

	/**
	 * Static, so all instances of this activity share it. It is assigned in onCreate, and
	 * applyTextStyle falls back to the normal size when it is still null.
	 */
	private static AppSettings prefs;
	/**
	 * True until the window first gains focus, when onWindowFocusChanged realigns the switch knobs
	 * once and clears it.
	 */
	private boolean firstFocus = true;
	/**
	 * The initial* values are read when the object is constructed, before onCreate assigns prefs,
	 * so they call Managers directly. onBackPressed compares them with the current preferences to
	 * decide which change events to send.
	 */
	private final byte initialFontSize = Managers.getPrefManager().getFontSize();
	private final byte initialTheme = Managers.getPrefManager().getViewMode();
	private final byte initialFilter = Managers.getPrefManager().getFilterComment();
	private final byte initialMode = Managers.getPrefManager().getDetailArticleViewer();
	private final byte initialLoadImg = Managers.getPrefManager().getSettingShowPic();
	/**
	 * The screen's ScrollView. Its current scrollY is passed to setupViews before each rebuild so
	 * the new layout can be scrolled back to the same place.
	 */
	private ScrollView mainScroll;
	/**
	 * Notification switch values as they stood in onCreate, compared again in onBackPressed.
	 */
	private boolean initialInfoNotif;
	private boolean initialCommentNotif;
	/**
	 * Pending ringtone choice. A picker result updates only this field and the shown title;
	 * onBackPressed is where it is written to prefs.
	 */
	private Uri ringtoneUri;
	/**
	 * Kept as fields so onBackPressed can tell which image-loading option is checked when the
	 * screen is left.
	 */
	private RadioButton rdLoadOff, rdLoadOn, rdLoadWifi;
	private JTextView txtValueLoadImg;
		
	/**
	 * Each switcher shows child 1 when its setting is on and child 0 when it is off. The matching
	 * ImageView is the sliding knob, and createToggleListener tells the switches apart by
	 * comparing its argument against these knob fields by identity.
	 */
	private ViewSwitcher themeSwitcher, infoSwitcher, notifCommentSwitcher, kilatSwitcher, filterSwitcher;
	private ImageView themeToggle, infoToggle, notifCommentToggle, kilatToggle, filterToggle;		
	private JTextView txtRingtone;
    /**
     * Sound, vibrate and LED checkboxes per notification channel. They are enabled only while that
     * channel's switch is on; see updateInfoEnabled and updateCommentEnabled.
     */
    private CheckBox cbInfoSound;
    private CheckBox cbInfoVibrate;
    private CheckBox cbInfoLed;
    private CheckBox cbCommentSound;
    private CheckBox cbCommentVibrate;
    private CheckBox cbCommentLed;
	
	
	/**
	 * Captures both notification switches and the saved ringtone before any view exists, then
	 * builds the screen at scroll offset 0. prefs must be assigned first because setupViews reads
	 * it throughout. If the saved ringtone is null, the first refreshRingtoneTitle call ends in
	 * its catch block and shows "-".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		prefs = Managers.getPrefManager();
		initialCommentNotif = prefs.isNotifComment();
		initialInfoNotif = prefs.isNotifBreakingNews();
		ringtoneUri = prefs.getNotifRingtoneUri();
		setupViews(0);
	}
	
	
	/**
	 * Left empty: this screen builds its content in setupViews, which can be re-run.
	 */
	@Override
	protected void setupContent() {}
	
	/**
	 * Shows the rows that setupViews enables for pre-release builds: a copyable GCM id, the
	 * manifest switch, the less-data choice on phones, and a copyable stored error trace. Each
	 * view here is looked up again from the freshly inflated layout, so the method can run on
	 * every rebuild.
	 */
	private void onScrollThresholdPassed() {
		final LinearLayout copyGcmLayout = (LinearLayout) findViewById(R.id.llSettingCopyGcmId);
		copyGcmLayout.setVisibility(View.VISIBLE);
		String gcmId = Managers.getPrefManager().getGcmId();
		
		// An empty id leaves the row visible but with its default description and no click
		// handler, so tapping it does nothing.
		if (!gcmId.isEmpty()) {
			((JTextView)findViewById(R.id.txtDescCopyGcmId)).setText(gcmId);
			copyGcmLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The copy runs in the bounce animation's completion Runnable, after the
					// bounce. It reads the id from prefs again at that moment instead of using the
					// local string.
					v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
						@Override
						public void run() {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							// Creates a plain text clip object. 
							ClipData clip = ClipData.newPlainText("gcm ID", Managers.getPrefManager().getGcmId());
							// Set the clipboard's primary clip.
							clipboard.setPrimaryClip(clip);
						}								
					}));					
				}
			});
		}
		
		
		// Manifest switch. It counts as on when the stored manifest URL equals the init URL built
		// from the API host and this build's version code. The same comparison is recomputed at
		// each use, so it always reflects prefs at that moment.
		RelativeLayout settingManifest = (RelativeLayout) findViewById(R.id.rlSettingManifest);
		settingManifest.setVisibility(View.VISIBLE);
		final ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.bgSettingManifestToggle);
		final ImageView toggle = (ImageView) findViewById(R.id.btnSettingManifestToggle);	
		
		// Local listener for the manifest switch. A click detaches both views' click handlers so
		// taps during the slide are ignored, then slides the knob across. The animationListener
		// field stores the new manifest index and re-attaches this listener when the slide ends.
		class ToggleClickListener implements OnClickListener {
			final ViewSwitcher switcher;
			final ImageView toggle;
			
			public ToggleClickListener(ViewSwitcher switcher, ImageView toggle) {
				this.switcher = switcher;
				this.toggle = toggle;
			}

			@Override
			public void onClick(View v) {
				switcher.setOnClickListener(null);
				toggle.setOnClickListener(null);
				
				boolean state = prefs.getManifestUrl(SettingsActivity.this).equals(String.format(Locale.getDefault(), "http://%s/api/b2/init?platform=android&ver=%d", prefs.getApiHost(), AppUtils.getVersionCode(SettingsActivity.this)));
				alignToggle(toggle, false);			
				
				TranslateAnimation anim;
				// When the switch is on, the knob travels from the right edge back to x = 0;
				// otherwise it travels from 0 to the right. For a 120 px switcher and a 48 px knob
				// that is 72 px either way.
				if (state) {
					anim = new TranslateAnimation(switcher.getWidth() - toggle.getWidth(), 0, 0, 0);
				} else {
					anim = new TranslateAnimation(0, switcher.getWidth() - toggle.getWidth(), 0, 0);
				}
				anim.setDuration(100);
				anim.setRepeatCount(0);
				anim.setRepeatMode(Animation.RESTART);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				// Fill-after keeps the knob drawn at the end point once the 100 ms slide finishes.
				anim.setFillAfter(true);
				anim.setAnimationListener(animationListener);		
				toggle.startAnimation(anim);
			}
			
			final AnimationListener animationListener = new AnimationListener() {				
				@Override public void onAnimationStart(Animation animation) { }				
				@Override public void onAnimationRepeat(Animation animation) { }				
				@Override
				public void onAnimationEnd(Animation animation) {
					boolean state = prefs.getManifestUrl(SettingsActivity.this).equals(String.format(Locale.getDefault(), "http://%s/api/b2/init?platform=android&ver=%d", prefs.getApiHost(), AppUtils.getVersionCode(SettingsActivity.this)));
					// Index 0 is chosen when the URL matched before the change and 1 otherwise.
					// The switch state is then re-derived from prefs rather than assumed to have
					// flipped.
					prefs.setManifestIndex(getApplicationContext(), state ? 0 : 1);
										
					setToggleState(switcher, prefs.getManifestUrl(SettingsActivity.this).equals(String.format(Locale.getDefault(), "http://%s/api/b2/init?platform=android&ver=%d", prefs.getApiHost(), AppUtils.getVersionCode(SettingsActivity.this))));
					// Rebuilds the whole screen at the current offset. In a pre-release build this
					// re-enters onScrollThresholdPassed, which wires fresh listeners onto the new
					// views.
					setupViews(mainScroll.getScrollY());
					switcher.setOnClickListener(ToggleClickListener.this);
					toggle.setOnClickListener(ToggleClickListener.this);
				}
			};
		}
		
		// Two separate listener instances, one per view. Whichever one handles the click
		// re-registers itself on both views after its animation.
		switcher.setOnClickListener(new ToggleClickListener(switcher, toggle));
		toggle.setOnClickListener(new ToggleClickListener(switcher, toggle));		
		
		// The switcher child is set at once, while the knob alignment is posted so it runs after
		// widths are known.
		setToggleState(switcher, prefs.getManifestUrl(SettingsActivity.this).equals(String.format(Locale.getDefault(), "http://%s/api/b2/init?platform=android&ver=%d", prefs.getApiHost(), AppUtils.getVersionCode(SettingsActivity.this))));
		alignToggle(toggle, prefs.getManifestUrl(SettingsActivity.this).equals(String.format(Locale.getDefault(), "http://%s/api/b2/init?platform=android&ver=%d", prefs.getApiHost(), AppUtils.getVersionCode(SettingsActivity.this))));	 
		
		// The less-data choice is shown and wired only on phones; on tablets the row is hidden.
		if (!AppUtils.isTablet()) {
			//less data
			LinearLayout lessDataLayout = (LinearLayout) findViewById(R.id.llSettingLessData);
			lessDataLayout.setVisibility(View.VISIBLE);
			RadioButton rdLessDataOn = (RadioButton) findViewById(R.id.rdLessDataOn);
			RadioButton rdLessDataOff = (RadioButton) findViewById(R.id.rdLessDataOff);
			RadioButton rdLessDataWifiOnly = (RadioButton) findViewById(R.id.rdLessDataWifiOnly);
			final JTextView txtValueLessData = (JTextView) findViewById(R.id.txtValueStgLessData);
			// Colours and sizes the radio labels for the current theme and font setting before one
			// is checked.
			applyTextStyle(rdLessDataOff, ViewKind.RD);
			applyTextStyle(rdLessDataWifiOnly, ViewKind.RD);
			applyTextStyle(rdLessDataOn, ViewKind.RD);
			// resolveListType(false) maps onto the radios: 0 is on, 2 is Wi-Fi only, and any other
			// value shows off. The radio is checked before listeners are attached, so this initial
			// check writes nothing back.
			switch(prefs.resolveListType(false)){
			case 0:
				rdLessDataOn.setChecked(true);
				txtValueLessData.setText(getString(R.string.setting_less_data_desc_on));
				break;
			case 2 :
				rdLessDataWifiOnly.setChecked(true);
				txtValueLessData.setText(getString(R.string.setting_less_data_desc_wifionly));
				break;
			default:
				rdLessDataOff.setChecked(true);
				txtValueLessData.setText(getString(R.string.setting_less_data_desc_off));
				break;
			}
						
			// Each listener acts only when its radio becomes checked and ignores unchecked events.
			// It stores 0, 1 or 2 and updates the description without rebuilding the screen.
			rdLessDataOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						prefs.setListType((byte) 0);
						txtValueLessData.setText(getString(R.string.setting_less_data_desc_on));		
					}
				}		
			});	
					
			rdLessDataOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						prefs.setListType((byte) 1);
						txtValueLessData.setText(getString(R.string.setting_less_data_desc_off));			
					}
				}		
			});
			
			rdLessDataWifiOnly.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						prefs.setListType((byte) 2);
						txtValueLessData.setText(getString(R.string.setting_less_data_desc_wifionly));			
					}
				}		
			});
			
			
		}
		else{
			// Tablet path: hides the row and attaches no listeners.
			LinearLayout lessDataLayout = (LinearLayout) findViewById(R.id.llSettingLessData);
			lessDataLayout.setVisibility(View.GONE);
		}
		
		// Stored error-trace row. Like the GCM row, it becomes copyable only when the stored text
		// is non-empty, and the copy reads the text from prefs again at click time.
		LinearLayout stackTraceLayout = (LinearLayout) findViewById(R.id.llSettingStackTrace);
		stackTraceLayout.setVisibility(View.VISIBLE);
		String stackTrace = Managers.getPrefManager().getErrorMessageDebug();		
		if (!stackTrace.isEmpty()) {
			((JTextView)findViewById(R.id.txtDescStackTrace)).setText(stackTrace);
			stackTraceLayout.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
						@Override
						public void run() {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							// Creates a plain text clip object. 
							ClipData clip = ClipData.newPlainText("stack trace", Managers.getPrefManager().getErrorMessageDebug());
							// Set the clipboard's primary clip.
							clipboard.setPrimaryClip(clip);
						}								
					}));
				}				
			});
		}
	}
	
	/**
	 * Hides the four rows that onScrollThresholdPassed shows. setupViews calls exactly one of the
	 * two on every rebuild.
	 */
	private void onHalfRead() {
		((LinearLayout)findViewById(R.id.llSettingCopyGcmId)).setVisibility(View.GONE);
		((RelativeLayout)findViewById(R.id.rlSettingManifest)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.llSettingLessData)).setVisibility(View.GONE);	
		((LinearLayout)findViewById(R.id.llSettingStackTrace)).setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds the entire screen. It applies the theme for the current view mode, inflates a fresh
	 * layout, wires every row from prefs and finally restores the scroll offset. Because font
	 * changes, the theme switch and the manifest switch re-enter it, every step must be
	 * repeatable. Since the layout is new each time, applyTextStyle scales from the layout's base
	 * text sizes and does not compound earlier scaling.
	 */
	private void setupViews(final int scrolly) {
		//determine style here first
		setTheme(Managers.getPrefManager().getViewMode() == 2 ? R.style.Theme_Gelap : R.style.Theme_Terang);
		setContentView(R.layout.activity_listview_settings);
        setTitle(getString(R.string.babe_category_setting).toUpperCase(Locale.getDefault()));
			
        setHeaderColor(Color.parseColor("#212121"));
        mainScroll = (ScrollView) findViewById(R.id.mainLayout);
		LinearLayout inviteLayout = (LinearLayout) findViewById(R.id.llSettingInviteFB);
		LinearLayout historyLayout = (LinearLayout) findViewById(R.id.llSettingHistory);
		loginLayout = (LinearLayout) findViewById(R.id.llSettingLogin);
		LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.llSettingAbout);
		LinearLayout contactLayout = (LinearLayout) findViewById(R.id.llSettingContactUs);
		LinearLayout eulaLayout = (LinearLayout) findViewById(R.id.llSettingEULA);
				
		// Pre-release builds get the extra rows; other builds have them hidden.
		if(AppUtils.isPreReleaseBuild(this)) onScrollThresholdPassed(); else onHalfRead();
		
		inviteLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
					@Override
					public void run() {
						// When the invite dialog cannot be shown, the tap produces only the
						// bounce, with no tracking and no dialog.
						if (AppInviteDialog.canShow()) {
							TrackerHub.logFlurryEvent("Setting Invite Friend");
							TrackerHub.logGaEvent(SettingsActivity.this, TrackerHub.GaAction.KGaSettingsAct, "Invite Friend");
							TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Undang Teman", ""});
						    AppInviteContent content = new AppInviteContent.Builder()
						            .setApplinkUrl(AppUtils.getInviteUrl())
						            .setPreviewImageUrl(AppUtils.getHeaderImageUrl())
						            .build();
						    AppInviteDialog.show(SettingsActivity.this, content);
						}
					}						
				}));
			}
        });
        
		historyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
					@Override
					public void run() {
						SettingsActivity.this.openDialog(3);
					}					
				}));
			}
		});
		
		// The history row is enabled only when there is history to clear. The same check runs
		// again after clearing, in createDialog.
		if (Managers.getSettingsManager().getHistoryList().size() > 0) {
			setRowEnabled(R.id.llSettingHistory, R.id.txtTitleStgHistory, R.id.txtDescStgHistory);
			setTextRes(R.id.txtDescStgHistory, R.string.setting_history_desc);
		} else {
			setRowDisabled(R.id.llSettingHistory, R.id.txtTitleStgHistory, R.id.txtDescStgHistory);
			setTextRes(R.id.txtDescStgHistory, R.string.setting_history_desc_empty);
		}
		
		RadioButton rdFontTiny = (RadioButton) findViewById(R.id.rdFontTiny);
		RadioButton rdFontSmall = (RadioButton) findViewById(R.id.rdFontSmall);
		RadioButton rdFontNormal = (RadioButton) findViewById(R.id.rdFontNormal);
		RadioButton rdFontLarge = (RadioButton) findViewById(R.id.rdFontLarge);
		RadioButton rdFontHuge = (RadioButton) findViewById(R.id.rdFontHuge);
		JTextView txtValueFont = (JTextView) findViewById(R.id.txtValueStgFont);
		// Font sizes 0, 1, 3 and 4 map to tiny, small, large and huge, and any other value,
		// including 2, shows normal. The radio is checked before listeners exist, so this does not
		// trigger a rebuild.
		switch(prefs.getFontSize()){
			case 0:
				txtValueFont.setText(getString(R.string.setting_font_desc_tiny));
				rdFontTiny.setChecked(true);
				break;
			case 1: 
				txtValueFont.setText(getString(R.string.setting_font_desc_small));
				rdFontSmall.setChecked(true);
				break;
			case 3: 
				txtValueFont.setText(getString(R.string.setting_font_desc_large));
				rdFontLarge.setChecked(true);
				break;
			case 4: 
				txtValueFont.setText(getString(R.string.setting_font_desc_xlarge));
				rdFontHuge.setChecked(true);
				break;
			default: 
				txtValueFont.setText(getString(R.string.setting_font_desc_normal));
				rdFontNormal.setChecked(true);
				break;
		}
		
		// A font change stores the new size and rebuilds the screen so every label picks up the
		// new scale, keeping the current scroll offset.
		rdFontTiny.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.setFontSize((byte) 0);
					setupViews(mainScroll.getScrollY());			
				}
			}		
		});	
				
		rdFontSmall.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.setFontSize((byte) 1);
					setupViews(mainScroll.getScrollY());			
				}
			}		
		});		
		
		rdFontNormal.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.setFontSize((byte) 2);
					setupViews(mainScroll.getScrollY());			
				}
			}		
		});	
				
		rdFontLarge.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.setFontSize((byte) 3);
					setupViews(mainScroll.getScrollY());			
				}
			}		
		});	
				
		rdFontHuge.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.setFontSize((byte) 4);
					setupViews(mainScroll.getScrollY());			
				}
			}		
		});	
		
		// The theme switch is on for view mode 2. Its animation listener flips the mode and
		// rebuilds the screen. Each switch gets two listener objects, one per view.
		themeSwitcher = (ViewSwitcher) findViewById(R.id.bgSettingThemeToggle);
		themeToggle = (ImageView) findViewById(R.id.btnSettingThemeToggle);
		themeSwitcher.setOnClickListener(createToggleListener(themeSwitcher, themeToggle));
		themeToggle.setOnClickListener(createToggleListener(themeSwitcher, themeToggle));
		setToggleState(themeSwitcher, prefs.getViewMode() == 2);

		// The kilat switch is on when the detail viewer setting is 1.
		kilatSwitcher = (ViewSwitcher) findViewById(R.id.bgSettingKilatToggle);
		kilatToggle = (ImageView) findViewById(R.id.btnSettingKilatToggle);
		kilatSwitcher.setOnClickListener(createToggleListener(kilatSwitcher, kilatToggle));
		kilatToggle.setOnClickListener(createToggleListener(kilatSwitcher, kilatToggle));
		setToggleState(kilatSwitcher, prefs.getDetailArticleViewer() == 1);
		
		rdLoadOn = (RadioButton) findViewById(R.id.rdLoadOn);
		rdLoadOff = (RadioButton) findViewById(R.id.rdLoadOff);
		rdLoadWifi = (RadioButton) findViewById(R.id.rdLoadWifiOnly);
		txtValueLoadImg = (JTextView) findViewById(R.id.txtValueStgLoadImg);
		applyTextStyle(rdLoadOff, ViewKind.RD);
		applyTextStyle(rdLoadWifi, ViewKind.RD);
		applyTextStyle(rdLoadOn, ViewKind.RD);
		
		// Image loading: 1 shows off, 2 shows Wi-Fi only, and any other value, including 0, shows
		// on. The listeners below store 0, 1 or 2 and only update the description.
		switch(prefs.getSettingShowPic()){
			case 1:
				rdLoadOff.setChecked(true);
				txtValueLoadImg.setText(getString(R.string.setting_load_pic_desc_off));
				break;
			case 2 :
				rdLoadWifi.setChecked(true);
				txtValueLoadImg.setText(getString(R.string.setting_load_pic_desc_wifionly));
				break;
			default:
				rdLoadOn.setChecked(true);
				txtValueLoadImg.setText(getString(R.string.setting_load_pic_desc_on));
				break;
		}
		
		rdLoadOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.setSettingShowPic((byte) 0);
					txtValueLoadImg.setText(getString(R.string.setting_load_pic_desc_on));					
				}
			}		
		});	
				
		rdLoadOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.setSettingShowPic((byte) 1);
					txtValueLoadImg.setText(getString(R.string.setting_load_pic_desc_off));			
				}
			}		
		});
		
		rdLoadWifi.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.setSettingShowPic((byte) 2);
					txtValueLoadImg.setText(getString(R.string.setting_load_pic_desc_wifionly));			
				}
			}		
		});	
		
		filterSwitcher = (ViewSwitcher) findViewById(R.id.bgSettingFilterCommentToggle);
		filterToggle = (ImageView) findViewById(R.id.btnSettingFilterCommentToggle);
		filterSwitcher.setOnClickListener(createToggleListener(filterSwitcher, filterToggle));
		filterToggle.setOnClickListener(createToggleListener(filterSwitcher, filterToggle));
		// The filter switch is on when the comment filter setting is 1.
		setToggleState(filterSwitcher, prefs.getFilterComment() == 1);
		
		infoSwitcher = (ViewSwitcher) findViewById(R.id.bgNotifInfo);
		infoToggle = (ImageView) findViewById(R.id.btnNotifInfo);
		notifCommentSwitcher = (ViewSwitcher) findViewById(R.id.bgNotifComment);
		notifCommentToggle = (ImageView) findViewById(R.id.btnNotifComment);
        cbInfoSound = (CheckBox) findViewById(R.id.cbInfoSound);
        cbInfoVibrate = (CheckBox) findViewById(R.id.cbInfoVibrate);
        cbInfoLed = (CheckBox) findViewById(R.id.cbInfoLED);
        cbCommentSound = (CheckBox) findViewById(R.id.cbCommentSound);
        cbCommentVibrate = (CheckBox) findViewById(R.id.cbCommentVibrate);
        cbCommentLed = (CheckBox) findViewById(R.id.cbCommentLED);
        applyTextStyle(cbInfoSound, ViewKind.CB);
        applyTextStyle(cbInfoVibrate, ViewKind.CB);
        applyTextStyle(cbInfoLed, ViewKind.CB);
        applyTextStyle(cbCommentSound, ViewKind.CB);
        applyTextStyle(cbCommentVibrate, ViewKind.CB);
        applyTextStyle(cbCommentLed, ViewKind.CB);
        // Enables or disables the checkboxes from the current switch values; the two animation
        // listeners call the same methods after each flip.
        updateInfoEnabled();
        updateCommentEnabled();

		infoSwitcher.setOnClickListener(createToggleListener(infoSwitcher, infoToggle));
		infoToggle.setOnClickListener(createToggleListener(infoSwitcher, infoToggle));
		setToggleState(infoSwitcher, prefs.isNotifBreakingNews());

		notifCommentSwitcher.setOnClickListener(createToggleListener(notifCommentSwitcher, notifCommentToggle));
		notifCommentToggle.setOnClickListener(createToggleListener(notifCommentSwitcher, notifCommentToggle));
		setToggleState(notifCommentSwitcher, prefs.isNotifComment());

        // Each checkbox is set from prefs before its listener is attached, so setting it does not
        // write back. After that, every change in either direction is written straight to prefs.
        cbInfoSound.setChecked(prefs.isNotifBreakingNewsSound());
        cbInfoSound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setNotifBreakingNewsSound(isChecked);
            }
        });
        cbInfoVibrate.setChecked(prefs.isNotifBreakingNewsVibrate());
        cbInfoVibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setNotifBreakingNewsVibrate(isChecked);
            }
        });
        cbInfoLed.setChecked(prefs.isNotifBreakingNewsLight());
        cbInfoLed.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setNotifBreakingNewsLight(isChecked);
            }
        });
        cbCommentSound.setChecked(prefs.isNotifCommentSound());
        cbCommentSound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setNotifCommentSound(isChecked);
            }
        });
        cbCommentVibrate.setChecked(prefs.isNotifCommentVibrate());
        cbCommentVibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setNotifCommentVibrate(isChecked);
            }
        });
        cbCommentLed.setChecked(prefs.isNotifCommentLight());
        cbCommentLed.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setNotifCommentLight(isChecked);
            }
        });

        txtRingtone = (JTextView) findViewById(R.id.txtRingtone);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutRingtone);
        // Opens the system notification-sound picker without silent or default entries. It
        // preselects the URI saved in prefs, or the device's default notification sound when that
        // URI is null or empty. The result comes back to onActivityResult under request code 999.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        getResources().getString(R.string.setting_notif_dialog_title));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        (prefs.getNotifRingtoneUri() == null) ?
                                RingtoneManager.getActualDefaultRingtoneUri(SettingsActivity.this, RingtoneManager.TYPE_NOTIFICATION) :
                                prefs.getNotifRingtoneUri().toString().isEmpty() ?
                                        RingtoneManager.getActualDefaultRingtoneUri(SettingsActivity.this, RingtoneManager.TYPE_NOTIFICATION) :
                                        prefs.getNotifRingtoneUri());
                startActivityForResult(intent, 999);
            }
        });
        // Shows the title of the pending ringtone held in ringtoneUri, which may differ from the
        // saved one after a pick.
        refreshRingtoneTitle();

		// With a non-empty token the row opens the logout confirmation, dialog 2. Otherwise it
		// opens the login dialog, dialog 0, with type 0.
		loginLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
					@Override
					public void run() {
						if (!prefs.getToken().isEmpty()) {
							onArticleEnd();
						} else {
							showLoginDialog(0, getResources().getString(R.string.babe_dialog_login_to_save_categories));
						}
					}					
				}));
			}
		});	
		// Sets the row's title and description for the current login state.
		refreshLoginStatus();
		
		// About row: getLastActionIndex records the action and opens DisclaimerActivity.
		aboutLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
					@Override
					public void run() {
						getLastActionIndex();
					}					
				}));
			}
		});
		
		// Contact row: handleLoginResult records the action and opens an email draft.
		contactLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
					@Override
					public void run() {
						handleLoginResult();
					}
				}));
			}
		});
		
		// Opens EventWebActivity with header colour, page title and source URL passed as string
		// extras keyed by class-qualified names.
		eulaLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(SettingsActivity.this, EventWebActivity.class);
						intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#212121");
						intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE", SettingsActivity.this.getResources().getString(R.string.setting_eula_title));
						intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL", "http://www.newsportal.example/privacypolicy.html");
						SettingsActivity.this.startActivity(intent);						
					}
				}));
			}
		});
				
				
		// A zero offset skips the scroll. Otherwise the scroll is posted so it runs after the
		// current message, once the new layout has had a chance to be laid out, instead of inside
		// this call.
		if (scrolly > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mainScroll.scrollTo(0, scrolly);			
				}			
			}, 0);
		}
		
		// Knob positions depend on measured widths, so each alignment is posted.
		// onWindowFocusChanged repeats four of them on first focus.
		alignToggle(infoToggle, prefs.isNotifBreakingNews());
		alignToggle(notifCommentToggle, prefs.isNotifComment());
		alignToggle(themeToggle, prefs.getViewMode() == 2);
		alignToggle(filterToggle, prefs.getFilterComment() == 1);
		alignToggle(kilatToggle, prefs.getDetailArticleViewer() == 1);
	}

	/**
	 * Packs the login type and message into a Bundle under "type" and "message" and opens dialog
	 * 0. It then marks the login screen for Appsee and the app log.
	 */
	private void showLoginDialog(int type, String message) {
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putString("message", message);
		openDialog(0, b);
		Appsee.startScreen("Login");
		AppLogger.log("appsee","Login");
	}
	
	/**
	 * Same Bundle shape as showLoginDialog but opens dialog 1. That dialog's retry button hands
	 * the type and message back to showLoginDialog.
	 */
	private void showLoginFailure(int type, String message) {
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putString("message", message);
		openDialog(1, b);
	}
	
	/**
	 * Opens the logout confirmation, dialog 2, with an empty Bundle; createDialog reads the name
	 * and login kind from prefs instead.
	 */
	private void onArticleEnd() {
		openDialog(2, new Bundle());		
	}
	
	/**
	 * Builds the dialog for an id passed to openDialog: 0 is login, 1 login failure, 2 logout
	 * confirmation, 3 clear history, and any other id returns null. Ids 0 and 1 read "type" and
	 * "message" from args, so those ids need a Bundle carrying both keys. Every button gets its
	 * Dialog from the clicked view's tag and dismisses it.
	 */
	@Override
	protected Dialog createDialog(int id, Bundle args) {
		Dialog dialog = null;
		final int params_type;
		if (id == 3) {
			dialog = PopupHelper.showConfirmDialog(this, getString(R.string.setting_history_dialog), "",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
					        // Sends the server-side clear first, whose outcome is only logged,
					        // then clears local history. The row state is re-derived from the list
					        // afterwards rather than forced to disabled.
					        clearServerHistory();
					        Managers.getSettingsManager().clearHistory();
					        
							if (Managers.getSettingsManager().getHistoryList().size() > 0) {
								setRowEnabled(R.id.llSettingHistory, R.id.txtTitleStgHistory, R.id.txtDescStgHistory);
								setTextRes(R.id.txtDescStgHistory, R.string.setting_history_desc);
							} else {
								setRowDisabled(R.id.llSettingHistory, R.id.txtTitleStgHistory, R.id.txtDescStgHistory);
								setTextRes(R.id.txtDescStgHistory, R.string.setting_history_desc_empty);
							}	
							
							TrackerHub.logFlurryEvent("Setting Clear History");
							TrackerHub.logGaEvent(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Clear History");
							TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Bersihkan History", ""});
							
					        ((Dialog)v.getTag()).dismiss();	
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
					        ((Dialog)v.getTag()).dismiss();	
						}
					});
		} else if (id == 1) {
			params_type = args.getInt("type");
			final String message = args.getString("message");
			dialog = PopupHelper.showConfirmDialog(this, getResources().getString(R.string.babe_dialog_login_fail),
					getResources().getString(R.string.babe_dialog_login_fail_message),
					getString(R.string.action_retry), new OnClickListener() {
						@Override
						public void onClick(View v) {
							((Dialog)v.getTag()).dismiss();
							showLoginDialog(params_type, message);
						}
					}, getString(R.string.action_cancel), new OnClickListener() {
						@Override
						public void onClick(View v) {
					        ((Dialog)v.getTag()).dismiss();							
						}
					});			
		} else if (id == 2) {
			// The message and login kind are fixed when the dialog is created: kind 1 when a
			// Facebook id is stored, otherwise 2.
			final String message = String.format(getString(R.string.setting_logout_dialog), prefs.getName());
			final int loginType = (prefs.hasFbId() == true) ? 1 : 2;
			dialog = PopupHelper.showConfirmDialog(this, getString(R.string.setting_title_logout), message,
					new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The helper's logout listener only refreshes the login row; its failure and
					// loading callbacks do nothing.
					LoginHelper fbHelper = new LoginHelper(SettingsActivity.this, new LoginHelper.LogoutListener(){

						@Override
						public void onLogout() {
							refreshLoginStatus();

						}

						@Override
						public void onFail(String message) {

						}

						@Override
						public void onLoading() {

						}
					});
					
					// We will remove the login data (save/share/comment pending items) only if the user does not cancel the logout operation
					Managers.getPrefManager().removeLoginData(LocalePrefs.getLocaleId(SettingsActivity.this));
					// removeLoginData runs before this test, so hasFbId and hasGplusId are read
					// after it. Kind 1 always takes the Facebook path. Kind 2 also takes it if a
					// Facebook id is still present or no Google id remains. Only kind 2 with a
					// Google id and no Facebook id reaches the Google path.
					if(loginType == 1 || (loginType == 2 && prefs.hasFbId()) || (loginType == 2 && !prefs.hasGplusId())) {
						TrackerHub.logFlurryEventPairs("Logout Setting", new Pair<String, String>("", "Facebook"));
						TrackerHub.logGaEventWithLabel(SettingsActivity.this, TrackerHub.GaAction.KGaFacebookAct, "Logout", "Settings");
						TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Logout", ""});
						// Facebook path: logs out through the helper with argument 1, clears the
						// Google session as well, and logs the user out of the push library before
						// refreshing the row.
						fbHelper.logoutFacebook2((byte) 1);
						Managers.getPrefManager().clearGplusSession();
                        com.moe.pushlibrary.MoEHelper.getInstance(getApplicationContext()).logoutUser();
						refreshLoginStatus();
					} else if(loginType == 2 || (loginType == 1 && !prefs.hasFbId())){
						TrackerHub.logFlurryEventPairs("Logout Setting", new Pair<String, String>("", "Google"));
						TrackerHub.logGaEventWithLabel(SettingsActivity.this, TrackerHub.GaAction.KGaGoogleAct, "Logout", "Settings");
						TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Logout", ""});					
						// Google path: clears the email session, logs out of the push library and
						// sends a logout event whose item is the stored Google id as a JSON array,
						// with type "google".
						Managers.getPrefManager().clearEmailSession();
                        com.moe.pushlibrary.MoEHelper.getInstance(getApplicationContext()).logoutUser();

						Map<String, String> requiredParam = new HashMap<String, String>();
						requiredParam.put("item", Property.toArrayJson(new String[]{Managers.getPrefManager().getGplusId()}));
						requiredParam.put("type", "google");
						requiredParam.put("loc", "");
						requiredParam.put("pos", "");
						requiredParam.put("data", "[]");
						TrackerHub.logEvent2(SettingsActivity.this, TrackerHub.AnalyticsEvent.KLogout, 0.0, requiredParam);
						refreshLoginStatus();
					}
					((Dialog)v.getTag()).dismiss();
				}				
			}, new OnClickListener() {
				@Override
				public void onClick(View v) {
			        ((Dialog)v.getTag()).dismiss();					
				}
			});
		} else if (id == 0) {
			params_type = args.getInt("type");
			final String message = args.getString("message");
			// Login dialog: the first button starts login type 1 and the second type 2, each
			// dismissing the dialog first and passing "Settings" as the source. A null listener
			// and an empty string fill the next two arguments, and the cancel label is
			// upper-cased.
			dialog = PopupHelper.showLoginDialog(this, params_type, getResources().getString(R.string.action_sign_in), message,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
					        ((Dialog)v.getTag()).dismiss();																
							startLogin(1, true, "Settings");																			
						}							
					},
					new OnClickListener() {
						@Override
						public void onClick(View v) {
					        ((Dialog)v.getTag()).dismiss();																
							startLogin(2, true, "Settings");									
						}							
					},
					null,
					"",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
					        ((Dialog)v.getTag()).dismiss();							
						}
					},
					getResources().getString(R.string.action_cancel).toUpperCase());
		}
				
		return dialog;
	}
	
	/**
	 * Records the About action and opens DisclaimerActivity; it returns nothing.
	 */
	private void getLastActionIndex() {
		TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Tentang NewsApp", ""});
		startActivity(new Intent(SettingsActivity.this, DisclaimerActivity.class));
		
	}

	/**
	 * Records the contact action and opens a mailto draft. The address comes from the email
	 * resource and the subject is the critic title followed by the version name in brackets, with
	 * an empty body.
	 */
	private void handleLoginResult() {
		TrackerHub.logFlurryEvent("Setting Contact NewsApp");
		TrackerHub.logGaEvent(this, TrackerHub.GaAction.KGaSettingsAct, "Contact NewsApp");

		TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Kontak NewsApp", ""});
		// Stays "0" if the package lookup throws, so the subject still gets a bracketed value.
		String version = "0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("mailto:" + 
				getResources().getString(R.string.babe_email) + 
				"?subject=" + 
				getResources().getString(R.string.setting_critic_title) +
				" [" + version + "]" +
				"&body="));
		
		startActivity(marketIntent);				
	}
	
	/**
	 * Shows a one-off dialog listing the whats_new string array as bullets, titled with the
	 * version name. The items are wrapped into list markup, e.g. {"A","B"} becomes
	 * "<ul><li>A</li><li>B</li></ul>", and parsed with BulletTagHandler. Any exception is printed
	 * and no dialog appears. Outside taps do not close it, only the OK button.
	 */
	public static void showWhatsNew(Context context) {
		try {
			final String[] items = context.getResources().getStringArray(R.array.whats_new);
			String html = "<ul>";
			for(String s : items) {
				html += "<li>" + s + "</li>";
			}
			html += "</ul>";
			
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_whats_new);
			JTextView title = (JTextView) dialog.findViewById(R.id.txtWhatsNewTitle);
			title.setText(context.getResources().getString(R.string.setting_whats_new) + " - v." + AppUtils.getVersionName(context));
			JTextView message = (JTextView) dialog.findViewById(R.id.txtWhatsNew);
			message.setText(AppUtils.parseHtml(html, null, new BulletTagHandler()));
			JButton okButton = (JButton) dialog.findViewById(R.id.popUpButtonOK);
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}		
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the trackers for the "Settings page" screen; onStop stops them, so the two stay
	 * paired across visibility changes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		TrackerHub.startAll(this, "Settings page");
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
		TrackerHub.stopAll(this);
	}
	
	/**
	 * Records the screen view on every resume, including after returning from the picker or the
	 * web page.
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		AppLogger.log("appsee", "screen: Settings page");
		Appsee.startScreen("Settings page");
	    TrackerHub.sendScreenIfValid(this, "Settings page");
	}
	
	/**
	 * Refreshes the login row only on a successful result; failures leave it unchanged after the
	 * base handling.
	 */
	@Override
	public void onLoginStateChanged(int type, boolean result) {
		super.onLoginStateChanged(type, result);

		// no callback process
		if (result == false)
			return;
		
		refreshLoginStatus();
	}
	
	/**
	 * Handles two request codes. 999 is the ringtone picker, whose result only changes the pending
	 * ringtoneUri and the shown title. 99 is a login result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 999) {
			if (resultCode == RESULT_OK) {
				// A non-null pick becomes the pending ringtone. A null pick is turned into an
				// empty Uri, which refreshRingtoneTitle shows as the default sound, but only when
				// the saved URI is non-empty.
				Uri uri = data.getExtras().getParcelable(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					AppLogger.log(tag, "uri: " + uri.toString());
					if (uri != prefs.getNotifRingtoneUri()) {
						ringtoneUri = uri;
						refreshRingtoneTitle();
					}
				} else if (!prefs.getNotifRingtoneUri().toString().isEmpty()) {
					AppLogger.log(tag, "uri: empty");
					ringtoneUri = Uri.parse("");
					refreshRingtoneTitle();
				}
			}
		} else if (requestCode == 99)
			try {
				if (resultCode == 101) {
					if (lastDialogState.second.getInt("type") == 1) {
						showLoginFailure(1, getResources().getString(R.string.babe_dialog_login_fb_desc));
					} else if (lastDialogState.second.getInt("type") == 2) {
						showLoginFailure(2, getResources().getString(R.string.babe_dialog_login_google_desc));
					}
				} else if (resultCode == 0) {	// cancel
					if (lastDialogState.second.getInt("type") == 1) {
						showLoginDialog(1, getResources().getString(R.string.babe_dialog_login_fb_desc));
					} else if (lastDialogState.second.getInt("type") == 2) {
						showLoginDialog(2, getResources().getString(R.string.babe_dialog_login_google_desc));
					}				
				} else {
					
					TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Login", ""});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}		
	}
	
	/**
	 * Disables the row's container and switches its title and description to text style 0.
	 */
	private void setRowDisabled(int layout, int title, int desc) {
		findViewById(layout).setEnabled(false);
		((JTextView)findViewById(title)).setTextStyle((byte)0);
		((JTextView)findViewById(desc)).setTextStyle((byte)0);
	}
	
	/**
	 * Re-enables the row and restores both texts' normal style; used with setRowDisabled to mirror
	 * whether history exists.
	 */
	private void setRowEnabled(int layout, int title, int desc) {
		findViewById(layout).setEnabled(true);
		((JTextView)findViewById(title)).resetTextStyle();
		((JTextView)findViewById(desc)).resetTextStyle();
	}
	
	private void setTextRes(int resId, int textId) {
		((JTextView)findViewById(resId)).setText(getString(textId));
	}
	
	private void setTextValue(int resId, String value) {
		((JTextView)findViewById(resId)).setText(value);
	}
	
	/**
	 * Child 1 is the on background and child 0 the off background.
	 */
	private void setToggleState(ViewSwitcher switcher, boolean state) {
		if (state) {
			switcher.setDisplayedChild(1);
		} else {
			switcher.setDisplayedChild(0);
		}
	}
	
	/**
	 * Moves a knob to its resting side. The move is posted because widths are 0 until layout. On
	 * API 11 and later it sets x to parent width minus knob width, e.g. 100 - 40 = 60, or 0 when
	 * off. On older APIs it replaces the layout params with right or left gravity.
	 */
	private void alignToggle(final ImageView view, final boolean state) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				FrameLayout parent = (FrameLayout) view.getParent();
				
				float x = state ? parent.getWidth() - view.getWidth() : 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.setX(x);
				} else {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = state ? Gravity.RIGHT : Gravity.LEFT;
					view.setLayoutParams(params);
				}
			}			
		}, 0);
	}
	
	/**
	 * The first focus gain happens after layout, so widths are known. Realigning the info,
	 * comment, theme and filter knobs here corrects alignments that ran too early. firstFocus
	 * keeps later focus changes from moving them.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus && firstFocus) {
			alignToggle(infoToggle, prefs.isNotifBreakingNews());
			alignToggle(notifCommentToggle, prefs.isNotifComment());
			alignToggle(themeToggle, prefs.getViewMode() == 2);
			alignToggle(filterToggle, prefs.getFilterComment() == 1);
			
			firstFocus = false;
		}
	}

	/**
	 * Tells applyTextStyle which widget class to cast to: RD for RadioButton and CB for CheckBox.
	 */
	private enum ViewKind { RD,	CB }
    
    /**
     * Colours the label white in view mode 2 and black otherwise, then scales its current pixel
     * size by the font setting. Sizes 0 and 1 shrink it by 20% and 10%, sizes 3 and 4 grow it by
     * 10% and 20%, and any other value leaves it unchanged. The size is set back in pixels so the
     * value read by getTextSize is not reinterpreted.
     */
    private void applyTextStyle(View jtv, ViewKind t) {
		switch(t) {
		case CB :
			((CheckBox) jtv).setTextColor(ContextCompat.getColor(SettingsActivity.this, Managers.getPrefManager().getViewMode() == 2 ?
                    R.color.JTWhite : R.color.JTBlack));
			break;
		case RD :
			((RadioButton) jtv).setTextColor(ContextCompat.getColor(SettingsActivity.this, Managers.getPrefManager().getViewMode() == 2 ?
                    R.color.JTWhite : R.color.JTBlack));
			break;
		default :
			((JTextView) jtv).setTextColor(ContextCompat.getColor(SettingsActivity.this, Managers.getPrefManager().getViewMode() == 2 ?
                    R.color.JTWhite : R.color.JTBlack));
		}
		
		float textSize = 0.0f;
		switch(t) {
		case CB :
			textSize = ((CheckBox) jtv).getTextSize();
			break;
		case RD :
			textSize = ((RadioButton) jtv).getTextSize();
			break;
		default :
			textSize = ((JTextView) jtv).getTextSize();
		}
        // Example: a 20 px label becomes 16 px at size 0 and 24 px at size 4. A null prefs is
        // treated as size 2, the unchanged case.
        final byte fontSize = prefs != null ? prefs.getFontSize() : (byte) 2;
        switch (fontSize) {
            case 0: textSize -= textSize * 0.2f; break;
            case 1: textSize -= textSize * 0.1f; break;
            case 3: textSize += textSize * 0.1f; break;
            case 4: textSize += textSize * 0.2f; break;
        }
		
		switch(t) {
		case CB :
			((CheckBox) jtv).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			break;
		case RD :
			((RadioButton) jtv).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			break;
		default :
			((JTextView) jtv).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

    /**
     * Enables the info checkboxes only while the info notification switch is on.
     */
    private void updateInfoEnabled() {
        cbInfoSound.setEnabled(prefs.isNotifBreakingNews());
        cbInfoVibrate.setEnabled(prefs.isNotifBreakingNews());
        cbInfoLed.setEnabled(prefs.isNotifBreakingNews());
    }

    /**
     * Enables the comment checkboxes only while the comment notification switch is on.
     */
    private void updateCommentEnabled() {
        cbCommentSound.setEnabled(prefs.isNotifComment());
        cbCommentVibrate.setEnabled(prefs.isNotifComment());
        cbCommentLed.setEnabled(prefs.isNotifComment());
    }

    /**
     * Shows the title of the pending ringtone. An empty URI resolves to the device default
     * notification sound. When no Ringtone is found, or anything throws, including a null
     * ringtoneUri, the text becomes "-".
     */
    private void refreshRingtoneTitle() {
        try {
			// an empty uri falls back to the default notification sound
			Uri uri;
			if(ringtoneUri.toString().isEmpty()){
				AppLogger.log(tag, "mRingToneUri.toString().isEmpty()");
				uri = RingtoneManager.getActualDefaultRingtoneUri(SettingsActivity.this, RingtoneManager.TYPE_NOTIFICATION);
			}
			else{
				AppLogger.log(tag, "mPrefMgr.NotifCommentRingtone() == OK");
				uri = ringtoneUri;
			}
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null) {
                txtRingtone.setText(ringtone.getTitle(this));
            } else {
                txtRingtone.setText("-");
            }
        } catch (Exception err) {
            txtRingtone.setText("-");
        }
    }

    /**
     * Three states, checked in order: a Facebook id with a token shows logout with the stored
     * name, and a Google id with a token shows logout with the Google email. Anything else,
     * including an empty token, shows the login prompt and makes the row visible.
     */
    private void refreshLoginStatus() {
		if (prefs.hasFbId() && !prefs.getToken().isEmpty()) {
			String desc = String.format(getString(R.string.setting_desc_logout), prefs.getName());
			setTextRes(R.id.txtTitleStgLogin, R.string.setting_title_logout);
			setTextValue(R.id.txtDescStgLogin, desc);
		} else if (prefs.hasGplusId() && !prefs.getToken().isEmpty()) {
			String desc = String.format(getString(R.string.setting_desc_logout), prefs.getGplusEmail());
			setTextRes(R.id.txtTitleStgLogin, R.string.setting_title_logout);
			setTextValue(R.id.txtDescStgLogin, desc);
		} else {
			loginLayout.setVisibility(View.VISIBLE);
			setTextRes(R.id.txtTitleStgLogin, R.string.setting_title_login);
			setTextRes(R.id.txtDescStgLogin, R.string.setting_desc_login);
		}
	}
	
	/**
	 * Asks the server to clear view history, sending the token and user id. The request is not
	 * awaited: progress and failure are ignored, and completion only logs the status code, plus
	 * the body on 200. Exceptions while logging are printed.
	 */
	private void clearServerHistory() {
		AppLogger.log(tag, "clearServerHistory");

		HttpManagerObserver httpListener = new HttpManagerObserver() {			
			@Override public void onProgress(HttpRequest request, int index, double value) { }
			@Override public void onFailure(HttpRequest request, int index) { }				
			@Override public void onComplete(HttpRequest request, int index, Response2 response) {
				try {
					AppLogger.log(tag, "OnComplete send log to server with gcm action, response: " + response.getStatusCode());												
					if (response.getStatusCode() == 200) {
						AppLogger.log(tag, "OnComplete send log to server with gcm action, response string: " + new String(response.getBody()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}						
			}
		};
		
		HttpRequest req = new HttpRequest(1, httpListener);	
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", Managers.getPrefManager().getToken());
		params.put("user_id", String.valueOf(Managers.getPrefManager().getUserId()));
		BabeRequestFactory rf = BabeRequestFactory.getInstance();
		rf.sendRequestDefault(req, 0, rf.clearViewHistory(this, params));
	}
	 
	/**
	 * Runs after the base back handling. For each setting whose value differs from the one
	 * captured at start, it sends change events. It also writes the pending ringtone to prefs
	 * every time, changed or not. onHomeClicked routes through here, so both exits persist the
	 * ringtone.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The reported value comes from whichever image radio is checked: off gives "false", Wi-Fi
		// gives "auto" and on gives "true".
		if (initialLoadImg != prefs.getSettingShowPic()) {
			if (rdLoadOff.isChecked()) {
				TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Load Image", "false");
				TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Tampilkan Gambar", "false"});
			} else if (rdLoadWifi.isChecked()) {
				TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Load Image", "auto");
				TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Tampilkan Gambar", "auto"});
			} else if (rdLoadOn.isChecked()) {
				TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Load Image", "true");
				TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Tampilkan Gambar", "true"});
			}
		}
			
		// Font events use the same 0, 1, 3, 4 and default mapping as setupViews, labelled with the
		// matching description strings.
		if (initialFontSize != prefs.getFontSize()) {
			switch(prefs.getFontSize()) {
				case 0:
					TrackerHub.logFlurryEventPairs("Setting Change Font Size", new Pair<String, String>("", getString(R.string.setting_font_desc_tiny)));
					TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Change font size", getString(R.string.setting_font_desc_tiny));
					TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Ubah Ukuran Huruf", getString(R.string.setting_font_desc_tiny)});
					break;
				case 1:
					TrackerHub.logFlurryEventPairs("Setting Change Font Size", new Pair<String, String>("", getString(R.string.setting_font_desc_small)));
					TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Change font size", getString(R.string.setting_font_desc_small));
					TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Ubah Ukuran Huruf", getString(R.string.setting_font_desc_small)});
					break;
				case 3: 
					TrackerHub.logFlurryEventPairs("Setting Change Font Size", new Pair<String, String>("", getString(R.string.setting_font_desc_large)));
					TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Change font size", getString(R.string.setting_font_desc_large));
					TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Ubah Ukuran Huruf", getString(R.string.setting_font_desc_large)});
					break;
				case 4: 
					TrackerHub.logFlurryEventPairs("Setting Change Font Size", new Pair<String, String>("", getString(R.string.setting_font_desc_xlarge)));
					TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Change font size", getString(R.string.setting_font_desc_xlarge));
					TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Ubah Ukuran Huruf", getString(R.string.setting_font_desc_xlarge)});
					break;
				default:
					TrackerHub.logFlurryEventPairs("Setting Change Font Size", new Pair<String, String>("", getString(R.string.setting_font_desc_normal)));
					TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Change font size", getString(R.string.setting_font_desc_normal));
					TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Ubah Ukuran Huruf", getString(R.string.setting_font_desc_normal)});
					break;
			}
		}
		
		// Theme changes are reported as Dark for view mode 2 and Light otherwise. The third
		// tracker call is made only when switching to dark.
		if (initialTheme != prefs.getViewMode()) {
			TrackerHub.logFlurryEventPairs("Setting Change Theme", new Pair<String, String>("", prefs.getViewMode() == 2 ? "Dark" : "Light"));
			TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Change Themes", prefs.getViewMode() == 2 ? "Dark" : "Light");
			if (prefs.getViewMode() == 2) {
				TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Tema Gelap", ""});
			}
		}
		
		if (initialFilter != prefs.getFilterComment()) {
			TrackerHub.logFlurryEventPairs("Setting Change Filter Comment", new Pair<String, String>("", prefs.getFilterComment() == 1? "ON" : "OFF"));
			TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Change Filter comment", prefs.getFilterComment() == 1? "ON" : "OFF");
			TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Filter Komentar", prefs.getFilterComment() == 1? "Enable" : "Disable"});
		}
		
		if (initialMode != prefs.getDetailArticleViewer()) {
			TrackerHub.logFlurryEventPairs("Setting Change Mode", new Pair<String, String>("", prefs.getDetailArticleViewer() == 1? "ON" : "OFF"));
			TrackerHub.logGaEventWithLabel(getApplicationContext(), TrackerHub.GaAction.KGaSettingsAct, "Change Mode", prefs.getDetailArticleViewer() == 1? "ON" : "OFF");
			TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Mode Kilat", prefs.getDetailArticleViewer() == 1? "Enable" : "Disable"});
		}

        // This is where a ringtone picked in this session is written to prefs.
        prefs.setNotifRingtoneUri(ringtoneUri);

		if (initialInfoNotif != prefs.isNotifBreakingNews()) {
			TrackerHub.logFlurryEventPairs("Setting Change Notification", new Pair<String, String>("", "Info NewsApp"));
			TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaSettingsAct, "Notification settings", "Info NewsApp");
			TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Notifikasi Info NewsApp", prefs.isNotifBreakingNews() ? "Enable" : "Disable"});

		}
		
		if (initialCommentNotif != prefs.isNotifComment()) {
			TrackerHub.logFlurryEventPairs("Setting Change Notification", new Pair<String, String>("", "Balas Komentar"));
			TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaSettingsAct, "Notification settings", "Balas Komentar");
			TrackerHub.trackMoEngage(getApplicationContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Notifikasi Balas Komentar", prefs.isNotifComment() ? "Enable" : "Disable"});
		}
	}
	/**
	 * Runs the back-press logic, including analytics and ringtone saving, before the base home
	 * handling.
	 */
	@Override
	protected void onHomeClicked(View full_home) {
		this.onBackPressed();
		super.onHomeClicked(full_home);
	}

	/**
	 * Returns a listener for one sliding switch. On click it detaches both views' handlers so
	 * repeated taps are ignored, reads the current state and queues the knob to x = 0. It then
	 * slides the knob 100 ms toward the other side. The setting-specific listener flips the
	 * preference and attaches fresh listeners when the slide ends.
	 */
	private View.OnClickListener createToggleListener(final ViewSwitcher switcher, final ImageView toggle) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switcher.setOnClickListener(null);
				toggle.setOnClickListener(null);

				boolean state = false;
				// The switch is identified by comparing the knob against the current fields. A
				// knob that matches none keeps state false and gets no animation listener, so its
				// handlers stay detached.
				if (toggle == infoToggle) {
					state = prefs.isNotifBreakingNews();
					alignToggle(infoToggle, false);
				} else if (toggle == notifCommentToggle) {
					state = prefs.isNotifComment();
					alignToggle(notifCommentToggle, false);
				} else if (toggle == themeToggle) {
					state = prefs.getViewMode() == 2;
					alignToggle(themeToggle, false);
				} else if (toggle == filterToggle) {
					state = prefs.getFilterComment() == 1;
					alignToggle(filterToggle, false);
				} else if (toggle == kilatToggle) {
					state = prefs.getDetailArticleViewer() == 1;
					alignToggle(kilatToggle, false);
				}

				TranslateAnimation anim;
				// When on, the knob slides from the right edge to 0; when off, from 0 to the
				// right. For a 120 px switcher and a 48 px knob the travel is 72 px.
				if (state) {
					anim = new TranslateAnimation(switcher.getWidth() - toggle.getWidth(), 0, 0, 0);
				} else {
					anim = new TranslateAnimation(0, switcher.getWidth() - toggle.getWidth(), 0, 0);
				}
				anim.setDuration(100);
				anim.setRepeatCount(0);
				anim.setRepeatMode(Animation.RESTART);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setFillAfter(true);
				if (toggle == infoToggle) {
					anim.setAnimationListener(infoListener);
				} else if (toggle == notifCommentToggle) {
					anim.setAnimationListener(commentListener);
				} else if (toggle == themeToggle) {
					anim.setAnimationListener(themeListener);
				} else if (toggle == filterToggle) {
					anim.setAnimationListener(filterListener);
				} else if (toggle == kilatToggle) {
					anim.setAnimationListener(kilatListener);
				}

				toggle.startAnimation(anim);
			}
		};
	}

	/**
	 * End of the info slide: flips the breaking-news notification flag, updates the background and
	 * checkbox enablement, and re-attaches new listeners to both views.
	 */
	private final AnimationListener infoListener = new AnimationListener() {
		@Override public void onAnimationStart(Animation animation) { }
		@Override public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationEnd(Animation animation) {
			// save the prefs too
			prefs.setNotifBreakingNews(!prefs.isNotifBreakingNews());
            setToggleState(infoSwitcher, prefs.isNotifBreakingNews());
            updateInfoEnabled();

			infoSwitcher.setOnClickListener(createToggleListener(infoSwitcher, infoToggle));
			infoToggle.setOnClickListener(createToggleListener(infoSwitcher, infoToggle));
		}
	};

	/**
	 * End of the comment slide: flips the comment notification flag, updates the background and
	 * checkbox enablement, and re-attaches listeners.
	 */
	private final AnimationListener commentListener = new AnimationListener() {
		@Override public void onAnimationStart(Animation animation) { }
		@Override public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationEnd(Animation animation) {
			// save the prefs too
			prefs.setNotifComment(!prefs.isNotifComment());
            setToggleState(notifCommentSwitcher, prefs.isNotifComment());
            updateCommentEnabled();

			notifCommentSwitcher.setOnClickListener(createToggleListener(notifCommentSwitcher, notifCommentToggle));
			notifCommentToggle.setOnClickListener(createToggleListener(notifCommentSwitcher, notifCommentToggle));
		}
	};

	/**
	 * End of the theme slide: toggles view mode between 2 and 1, so any other stored mode becomes
	 * 2. It then rebuilds the whole screen in the new theme at the same scroll offset, and finally
	 * sets listeners on the knob and switcher fields, which now point to the rebuilt views.
	 */
	private final AnimationListener themeListener = new AnimationListener() {
		@Override public void onAnimationStart(Animation animation) { }
		@Override public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationEnd(Animation animation) {
			// save the prefs too
			prefs.setViewMode(( prefs.getViewMode() == 2 ) ? (byte) 1 : (byte) 2);
			// set toggle state
			setToggleState(themeSwitcher, prefs.getViewMode() == 2);
			// set the theme
			setupViews(mainScroll.getScrollY());

			themeSwitcher.setOnClickListener(createToggleListener(themeSwitcher, themeToggle));
			themeToggle.setOnClickListener(createToggleListener(themeSwitcher, themeToggle));
		}
	};

	/**
	 * End of the filter slide: toggles the comment filter between 1 and 0, so any other stored
	 * value becomes 1, then updates the background and re-attaches listeners.
	 */
	private final AnimationListener filterListener = new AnimationListener() {
		@Override public void onAnimationStart(Animation animation) { }
		@Override public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationEnd(Animation animation) {
			// save the prefs too
			prefs.setFilterComment(( prefs.getFilterComment() == 1 ) ? (byte) 0 : (byte) 1);
			setToggleState(filterSwitcher, prefs.getFilterComment() == 1);

			filterSwitcher.setOnClickListener(createToggleListener(filterSwitcher, filterToggle));
			filterToggle.setOnClickListener(createToggleListener(filterSwitcher, filterToggle));
		}
	};

	/**
	 * End of the kilat slide: toggles the detail viewer setting between 1 and 0, so any other
	 * stored value becomes 1, then updates the background and re-attaches listeners.
	 */
	private final AnimationListener kilatListener = new AnimationListener() {
		@Override public void onAnimationStart(Animation animation) { }
		@Override public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationEnd(Animation animation) {
			// save the prefs too
			prefs.setDetailArticleViewer(( prefs.getDetailArticleViewer() == 1 ) ? (byte) 0 : (byte) 1);
			setToggleState(kilatSwitcher, prefs.getDetailArticleViewer() == 1);

			kilatSwitcher.setOnClickListener(createToggleListener(kilatSwitcher, kilatToggle));
			kilatToggle.setOnClickListener(createToggleListener(kilatSwitcher, kilatToggle));
		}
	};
}
