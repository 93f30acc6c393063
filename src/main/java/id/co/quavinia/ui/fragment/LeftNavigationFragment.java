/*
 * Builds and runs the side navigation drawer: a header with login state, avatar and
 * unread-notification count; menu rows for profile, edition, settings, invite and app version; and
 * a switch for the breaking-news notification setting. The host activity must call setupDrawer
 * with its DrawerLayout before the drawer can open or close, and before onDestroyView runs. Header
 * and menu taps go through one shared click listener, which plays a bounce animation and then acts
 * on the view id. The header is redrawn from preferences and the notification repository on
 * resume, on drawer open, after login or logout, and on each matching broadcast. The toggle keeps
 * notifState in step with the stored setting and flips it only when its slide animation ends.
 */
package id.co.quavinia.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.appsee.Appsee;

import id.co.talrolor.core.edition.LanguagePrefs;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.net.model.Country;
import id.co.talrolor.net.model.Language;
import id.co.quavinia.core.Announcement;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.JItemLocalCity;
import id.co.quavinia.core.model.ProfileNotification;
import id.co.quavinia.data.NotificationRepository;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.ProfilePagerActivity;
import id.co.quavinia.ui.activity.SettingsActivity;
import id.co.quavinia.ui.component.JCircleImageView;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.LoginHelper;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.PushReceiver;
import id.co.quavinia.util.TrackerHub;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class LeftNavigationFragment extends BaseFragment
{
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private View drawerView;
	private JCircleImageView userImage;
	private JTextView nameText;
	private JTextView loginActionText;
	private JTextView menuProfileText;
	private JTextView notificationCounterText;
	private JTextView menuSelectEditionText;
	private JTextView menuNotificationText;
	private JTextView menuSettingText;
	private JTextView menuInviteFriendText;
	private JTextView menuAppVersionText;
	private JTextView appVersionInfoText;
	private LinearLayout appVersionLayout;
	/**
	 * Language/country pairs from LanguagePrefs, in list order; dialog indexes and
	 * selectedEditionIndex both point into this list.
	 */
	private ArrayList<AbstractMap.SimpleEntry<Language, Country>> editions;
	/**
	 * Index of the pair whose language code equals the current app language. It stays at its old
	 * value, 0 at first, when no pair matches.
	 */
	private int selectedEditionIndex = 0;
	private BroadcastReceiver notifReceiver;
	private NotificationRepository notificationRepository;

	/**
	 * Kept so onConfigurationChanged can dismiss the invite dialog and show it again.
	 */
	private Dialog inviteDialog;

	private ImageView notificationToggleImage;
	private ViewSwitcher notificationToggleSwitcher;
	/**
	 * Mirror of the breaking-news setting. The toggle listener reads it to decide whether to ask
	 * for confirmation, and onVisible compares it with the stored value to spot changes made
	 * outside the toggle.
	 */
	private boolean notifState;
	private AppSettings settings;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		settings = Managers.getPrefManager();
		notificationRepository = new NotificationRepository(getActivity());

		notifState = settings.isNotifBreakingNews();
		editions = LanguagePrefs.listCountries(getActivity());
		// When several pairs share the app language code, the last match wins because the loop
		// never breaks.
		for(int i=0; i<editions.size(); i++)
		{
			if(editions.get(i).getKey().getCode().equals(LanguagePrefs.getAppLanguage(getActivity())))
				selectedEditionIndex = i;
		}

		notifReceiver = new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				// refreshHeader only posts a delayed update, so the receiver returns at once.
				refreshHeader();
			}
		};
		// Registered against the activity in onCreate and unregistered in onDestroy, so the
		// two calls are paired by lifecycle. Every "BaBeNewNotif" broadcast refreshes the
		// header.
		getActivity().registerReceiver(notifReceiver, new IntentFilter("BaBeNewNotif"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Set again here because onDestroyView nulls both fields, and a view can be rebuilt
		// without a new onCreate.
		settings = Managers.getPrefManager();
		notificationRepository = new NotificationRepository(getActivity());
		View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		setIconDrawable(v, R.id.imgMenuProfile, R.drawable.ic_sidebar_profile);
		setIconDrawable(v, R.id.imgMenuSelectEdition, R.drawable.ic_sidebar_edition);
		setIconDrawable(v, R.id.imgMenuAppVersion, R.drawable.ic_sidebar_update_version);
		setIconDrawable(v, R.id.imgMenuNotification, R.drawable.ic_sidebar_notification);
		setIconDrawable(v, R.id.imgMenuInviteFriend, R.drawable.ic_sidebar_invite_friend);
		setIconDrawable(v, R.id.imgMenuSetting, R.drawable.ic_sidebar_setting);

		((RelativeLayout)v.findViewById(R.id.rlMenuProfile)).setOnClickListener(clickListener);
		RelativeLayout rlMenuSelectEdition = (RelativeLayout)v.findViewById(R.id.rlMenuSelectEdition);
		rlMenuSelectEdition.setOnClickListener(clickListener);
		// The edition selector only opens with more than one edition, so with zero or one the row
		// and its divider line1 are hidden.
		if(editions.size()<=1)
		{
			rlMenuSelectEdition.setVisibility(View.GONE);
			v.findViewById(R.id.line1).setVisibility(View.GONE);
		}
		((RelativeLayout)v.findViewById(R.id.rlMenuSetting)).setOnClickListener(clickListener);

		((LinearLayout)v.findViewById(R.id.llMenuInviteFriend)).setOnClickListener(clickListener);
		// Whether this row is clickable is decided later by refreshAppVersion, and only when a
		// newer announcement exists.
		appVersionLayout = ((LinearLayout)v.findViewById(R.id.llMenuAppVersion));

		userImage = (JCircleImageView)v.findViewById(R.id.imgUser);
		userImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_user_default));
		userImage.setOnClickListener(clickListener);

		nameText = (JTextView)v.findViewById(R.id.txtProfileName);
		nameText.setOnClickListener(clickListener);

		loginActionText = (JTextView)v.findViewById(R.id.txtLoginAction);
		loginActionText.setOnClickListener(clickListener);
		menuProfileText = (JTextView)v.findViewById(R.id.txtMenuProfile);
		notificationCounterText = (JTextView)v.findViewById(R.id.txtNotificationCounter);
		menuSelectEditionText = (JTextView)v.findViewById(R.id.txtMenuSelectEdition);
		menuNotificationText = (JTextView)v.findViewById(R.id.txtMenuNotification);
		menuSettingText = (JTextView)v.findViewById(R.id.txtMenuSetting);
		menuInviteFriendText = (JTextView)v.findViewById(R.id.txtMenuInviteFriend);
		menuAppVersionText = (JTextView)v.findViewById(R.id.txtMenuAppVersion);
		appVersionInfoText = (JTextView)v.findViewById(R.id.txtMenuAppVersionInfo);


		notificationToggleImage = (ImageView) v.findViewById(R.id.btnNotificationToggle);
		notificationToggleSwitcher = (ViewSwitcher) v.findViewById(R.id.bgNotificationToggle);



		// Both refreshes run after every view field above is assigned, because they write to those
		// views.
		refreshHeader();
		refreshAppVersion();

		// Tapping the track and tapping the knob both trigger the same toggle logic. Each gets its
		// own listener instance.
		notificationToggleSwitcher.setOnClickListener(createToggleListener(notificationToggleSwitcher, notificationToggleImage));
		notificationToggleImage.setOnClickListener(createToggleListener(notificationToggleSwitcher, notificationToggleImage));

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Brings the switcher child and knob position in line with the stored setting once the
		// view exists. alignToggle posts its work so that measuring happens after attachment.
		setToggleState(notificationToggleSwitcher, settings.isNotifBreakingNews());
		alignToggle(notificationToggleImage, settings.isNotifBreakingNews());
	}

	/**
	 * Loads each sidebar icon through ContextCompat so drawable lookup works across API levels.
	 */
	private void setIconDrawable(View v, int imgId, int drawableId)
	{
		((ImageView)v.findViewById(imgId)).setImageDrawable(ContextCompat.getDrawable(getActivity(), drawableId));
	}

	// Dialog id 1: login failed, dialog id 0: login provider chooser
	@Override
	protected Dialog createDialog(int id, Bundle args)
	{
		Dialog dialog = null;
		if(id==1)
		{
			dialog = PopupHelper.showConfirmDialog(getActivity(), getResources().getString(R.string.babe_dialog_login_fail),
					getResources().getString(R.string.babe_dialog_login_fail_message),
					getString(R.string.action_retry), new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((Dialog)v.getTag()).dismiss();
							// Retry goes straight back to the login chooser, dialog 0.
							showDialog((byte) 0);
							Appsee.startScreen("Login");
							AppLogger.log("appsee", "Login");
						}
					},
					getString(R.string.action_cancel), new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((Dialog)v.getTag()).dismiss();
						}
					});
		}
		else if(id==0)
		{
			// The two provider buttons call startLogin with types 1 and 2. The third slot is
			// passed null with an empty label, and the cancel label is upper-cased.
			dialog = PopupHelper.showLoginDialog(getActivity(), getResources().getString(R.string.action_login),
					getResources().getString(R.string.babe_dialog_login_to_save_categories),
					new OnClickListener(){ @Override public void onClick(View v){ ((Dialog)v.getTag()).dismiss(); startLogin(1, true, ""); }},
					new OnClickListener(){ @Override public void onClick(View v){ ((Dialog)v.getTag()).dismiss(); startLogin(2, true, ""); }},
					null, "", new OnClickListener(){ @Override public void onClick(View v) { ((Dialog)v.getTag()).dismiss ();} }, getResources().getString(R.string.action_cancel).toUpperCase());
		}

		return dialog;
	}

	/**
	 * A successful login redraws the header, while a failed one shows the retry dialog. Either way
	 * the change is passed on to the host, which must be a BaseThemeActivity or the cast throws.
	 */
	@Override
	public void onLoginStateChanged(int type, boolean isSuccess)
	{
		super.onLoginStateChanged(type, isSuccess);
		if(isSuccess)
			refreshHeader();
		else
			showDialog((byte) 1);

		((BaseThemeActivity)getActivity()).onLoginStateChanged(type, isSuccess);
	}

	private void showLogoutDialog()
	{
		String message = String.format(getActivity().getString(R.string.setting_logout_dialog), settings.getName());
		// Type 1 when settings report an fb id, otherwise type 2. The choice is fixed when the
		// dialog opens, not when it is confirmed.
		final int logoutType = !settings.hasFbId()? 2 : 1;
		PopupHelper.showConfirmDialog(getActivity(), getActivity().getString(R.string.setting_title_logout), message,
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final LoginHelper loginHelper = new LoginHelper(getActivity(), new LoginHelper.LogoutListener()
						{
							@Override
							public void onLoading() { }

							@Override
							public void onLogout()
							{
								refreshHeader();
							}

							@Override
							public void onFail(String message) { }
						});
						// Login data for the current locale id is removed before either branch
						// runs.
						Managers.getPrefManager().removeLoginData(LocalePrefs.getLocaleId(getActivity()));
						// Type 1 always takes this branch. Type 2 takes it when settings now
						// report an fb id or no gplus id, and otherwise falls to the branch below,
						// where a gplus id and no fb id are present.
						if(logoutType==1 || (logoutType==2 && settings.hasFbId()) || (logoutType==2 && !settings.hasGplusId()))
						{
							// This branch logs out with code 1 and clears the gplus session. The
							// next branch clears the email session instead. Both log the user out
							// of the push library and redraw the header.
							loginHelper.logoutFacebook2((byte) 1);
							Managers.getPrefManager().clearGplusSession();
							com.moe.pushlibrary.MoEHelper.getInstance(getActivity().getApplicationContext()).logoutUser();
							refreshHeader();
						}
						else if((logoutType==2 && !settings.hasFbId()) || (logoutType==2 && settings.hasGplusId()))
						{
							Managers.getPrefManager().clearEmailSession();
							com.moe.pushlibrary.MoEHelper.getInstance(getActivity().getApplicationContext()).logoutUser();
							refreshHeader();
						}

						TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaSidebarAct, "Profile Button", "Logout");

						((Dialog)v.getTag()).dismiss();
					}
				},
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((Dialog)v.getTag()).dismiss();
					}
				});
	}

	/**
	 * Posts the update 10 ms later on a Handler bound to the calling thread's looper. The inner
	 * catch swallows anything thrown inside, for example when onDestroyView has already nulled the
	 * views before the runnable runs.
	 */
	private void refreshHeader()
	{
		try
		{
			new Handler().postDelayed(new Runnable(){ public void run()
			{
				try{
					// The image size and placeholder are reset before the stored avatar loads, so
					// a logged-out user sees the default icon.
					userImage.setFixedSize(R.drawable.ic_user_default);
					// The name line and the login-action line both switch on hasToken: name and
					// logout wording when a token exists, prompt and login wording when it does
					// not.
					nameText.setText(settings.hasToken()? settings.getName() : getActivity().getString(R.string.sidebar_profile_info1));
					loginActionText.setText(getActivity().getString(settings.hasToken()? R.string.sidebar_profile_info3 : R.string.sidebar_profile_info2));
					userImage.loadImage(Managers.getPrefManager().getAvatar(), R.drawable.ic_user_default);

					// The repository is opened just for this read and closed right after.
					notificationRepository.open();
					List<ProfileNotification> items = notificationRepository.getNotifications();
					// Counts items whose isRead is false. Example: 5 notifications with 2 read
					// shows "3". With 0 unread, or no items at all, the badge is hidden.
					int unread = 0;
					for(int i=0; i<items.size(); i++)
						unread += items.get(i).isRead()? 0 : 1;
					notificationRepository.close();
					if(unread>0)
					{
						notificationCounterText.setText(String.valueOf(unread));
						notificationCounterText.setVisibility(View.VISIBLE);
					}
					else
					{
						notificationCounterText.setVisibility(View.GONE);
					}

					// Re-applies text scaling to every label on each refresh, so a changed scale
					// setting is picked up.
					nameText.applyTextScale();
					loginActionText.applyTextScale();
					menuProfileText.applyTextScale();
					menuSelectEditionText.applyTextScale();
					menuNotificationText.applyTextScale();
					menuSettingText.applyTextScale();
					menuInviteFriendText.applyTextScale();
					menuAppVersionText.applyTextScale();
				} catch(Exception e){}
			} }, 10);
		}
		catch(Exception e){ e.printStackTrace(); }
	}

	/**
	 * Reloads the edition list and current index on every open, so changes made since onCreate are
	 * reflected.
	 */
	private void showEditionSelector()
	{
		editions = LanguagePrefs.listCountries(getActivity());
		for(int i=0; i<editions.size(); i++)
		{
			if(editions.get(i).getKey().getCode().equals(LanguagePrefs.getAppLanguage(getActivity())))
				selectedEditionIndex = i;
		}

		if(editions!=null && editions.size()>1)
		{
			// Names are added in list order, so the index returned by the dialog maps straight
			// onto editions.
			ArrayList<String> items = new ArrayList<String>();
			for(int i=0; i<editions.size(); i++)
				items.add(editions.get(i).getKey().getName());

			PopupHelper.showRadioListDialog(getActivity(), getActivity().getString(R.string.babe_dialog_title_edition_selection),
					items, selectedEditionIndex, new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { }},
					new PopupHelper.IndexSelectListener()
					{
						@Override
						public void onIndexSelected(int index) {
							AppLogger.log("MyLocation", "selected: " + index);
							// Picking the edition already in use does nothing. Any other choice
							// asks for confirmation first.
							if (selectedEditionIndex != index)
								confirmEditionChange(index);
						}
					});
			Appsee.startScreen("Select Edition");
			AppLogger.log("appsee", "Select Edition");
		}
	}

	/**
	 * On confirm, clears pushed notifications, the local-city cache and login sessions, logs out
	 * with code 3, then asks the host to switch edition. The host must be a MainActivity.
	 */
	private void confirmEditionChange(final int index)
	{
		PopupHelper.showConfirmDialog(getActivity(), getActivity().getString(R.string.babe_dialog_edition_confirm_title),
				String.format(getActivity().getString(R.string.babe_dialog_edition_confirm_desc), editions.get(index).getKey().getName()),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						((Dialog) view.getTag()).dismiss();
						PushReceiver.cancelNotifications(getActivity());
						// The cache is reset to an empty JSON array.
						JItemLocalCity.saveCache(getActivity(), "[]");
						settings.clearLoginSessions();
						new LoginHelper(getActivity(), new LoginHelper.LogoutListener()
						{
							@Override public void onLoading() { }
							@Override public void onFail(String message) { }

							@Override public void onLogout()
							{
								AppLogger.log("MyLocation", "onComplete logout");
								// The GCM id is cleared only once the logout listener reports
								// completion.
								settings.setGcmId("");
							}
						}).logoutFacebook2((byte) 3);
						// changeEdition receives the country code, the language's locale id and
						// the language code, in that order.
						AbstractMap.SimpleEntry<Language, Country> pair = editions.get(index);
						((MainActivity) getActivity()).changeEdition(pair.getValue().getCode(), pair.getKey().getLocaleId(), pair.getKey().getCode());
					}
				},
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view) {
						((Dialog) view.getTag()).dismiss();
					}
				});
	}

	/**
	 * Shared by the header and menu views. The bounce animation runs first, and its end runnable
	 * dispatches on v.getId(). The profile intent is built for every tap but used only by the
	 * profile cases.
	 */
	private final OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			v.startAnimation(PopupHelper.createBounceAnimation(new Runnable(){ @Override public void run()
			{
				Intent intent = new Intent(getActivity(), ProfilePagerActivity.class);
				intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);

				switch(v.getId())
				{
					case R.id.imgUser:
					case R.id.txtProfileName:
						// A logged-in user goes to the profile pager. Anyone else gets the login
						// chooser, dialog 0.
						if(settings.hasToken())
						{
							((MainActivity)getActivity()).onScrollStart();
							startActivity(intent);
						}
						else
						{
							showDialog((byte) 0);
							Appsee.startScreen("Login");
							AppLogger.log("appsee", "Login");
						}
						break;

					// The same text acts as login when there is no token and as logout, through a
					// confirmation dialog, when there is one.
					case R.id.txtLoginAction:
						if(!settings.hasToken())
						{
							TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaSidebarAct, "Profile Button", "Login");
							showDialog((byte) 0);
							Appsee.startScreen("Login");
							AppLogger.log("appsee", "Login");
						}
						else
							showLogoutDialog();
						break;

					case R.id.rlMenuProfile:
						if(settings.hasToken())
						{
							((MainActivity)getActivity()).onScrollStart();
							TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaSidebarAct, "Profile Button", "Notification");
							// The profile row also requests tab position 0 in the pager.
							intent.putExtra("id.co.quavinia.ui.activity.ProfilePagerActivity.INTENT_EXTRA_SELECTED_POS", 0);
							startActivity(intent);
						}
						else
						{
							showDialog((byte) 0);
							Appsee.startScreen("Login");
							AppLogger.log("appsee", "Login");
						}
						break;

					case R.id.rlMenuSelectEdition:
						showEditionSelector();
						break;

					case R.id.rlMenuSetting:
						TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaSidebarAct, "Profile Button", "Setting");
						// Started from the activity with request code 200, so the activity's
						// onActivityResult receives the result, not this fragment.
						getActivity().startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 200);
						break;

					case R.id.llMenuInviteFriend:
						// Stored so that a configuration change can show the dialog again.
						inviteDialog = PopupHelper.showActionDialog(getActivity(),
								getActivity().getResources().getString(R.string.sidebar_invite_friend),
								getActivity().getResources().getString(R.string.app_invite_subject),
								"http://m.onelink.me/YOUR_ONELINK_ID");
						inviteDialog.show();

						TrackerHub.logGaEvent(getActivity(), TrackerHub.GaAction.KGaSidebarAct, "Undang Teman");

						break;

					case R.id.llMenuAppVersion:
						// Opens the store details page for this app's own package through the
						// market scheme. Only reachable while refreshAppVersion has attached this
						// listener.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id="+getActivity().getPackageName()));
						getActivity().startActivity(i);

						TrackerHub.logGaEvent(getActivity(), TrackerHub.GaAction.KGaSidebarAct, "Update");
						break;
				}
			}}));
		}
	};

	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onCreate. Nulling the field drops the fragment's
		// reference to the receiver.
		getActivity().unregisterReceiver(notifReceiver);
		notifReceiver = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// drawerLayout must have been set by setupDrawer, or this throws.
		nameText = null;
		loginActionText = null;
		menuProfileText = null;
		notificationCounterText = null;
		menuSelectEditionText = null;
		menuNotificationText = null;
		menuSettingText = null;
		menuInviteFriendText = null;
		menuAppVersionText = null;
		appVersionInfoText = null;
		userImage.setImageDrawable(null);
		userImage = null;
		// Empties the drawer layout of its child views and detaches the toggle, so no drawer
		// callback reaches this fragment after its view is gone.
		drawerLayout.removeAllViews();
		drawerLayout.removeDrawerListener(drawerToggle);
		drawerToggle = null;
		drawerLayout = null;
		drawerView = null;
		// With settings and the repository nulled, any refreshHeader runnable still pending throws
		// inside its own catch and does nothing.
		settings = null;
		notificationRepository = null;

		notificationToggleImage = null;
		notificationToggleSwitcher = null;

		super.onDestroyView();
	}

	/**
	 * While notifState is true, turning the switch off needs a yes in a confirmation dialog. While
	 * it is false, the switch turns on at once. Each path logs its direction.
	 */
	private View.OnClickListener createToggleListener(final ViewSwitcher holder, final ImageView image)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(notifState)
					PopupHelper.showConfirmDialog(getActivity(),
							getActivity().getResources().getString(R.string.sidebar_change_notification_set),
							getActivity().getResources().getString(R.string.babe_dialog_confirm_notification_changes),
							getActivity().getResources().getString(R.string.babe_yes), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									((Dialog)v.getTag()).dismiss();
									animateToggle(holder, image);

									TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaSidebarAct, "Change Notification", "Off");
								}
							}, getActivity().getResources().getString(R.string.babe_no), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((Dialog)v.getTag()).dismiss();
						}
					});
				else
				{
					animateToggle(holder, image);

					TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaSidebarAct, "Change Notification", "On");
				}
			}
		};
	}

	/**
	 * Both listeners are removed so that taps during the 100 ms slide cannot start a second
	 * animation. toggleAnimationListener puts them back when the slide ends.
	 */
	private void animateToggle(ViewSwitcher holder, ImageView image)
	{
		holder.setOnClickListener(null);
		image.setOnClickListener(null);


		// For any image other than the notification knob, stateOld stays false and no listener is
		// attached, so the slide always runs left to right.
		boolean stateOld = false;
		if(image==notificationToggleImage)
			stateOld = settings.isNotifBreakingNews();

		// alignToggle posts its move, so the knob is snapped to x = 0 only after the slide below
		// has started.
		if(image==notificationToggleImage)
			alignToggle(notificationToggleImage, false);

		TranslateAnimation translate;
		// The slide length is track width minus knob width. Example: 120 px track, 50 px knob:
		// on-to-off slides from 70 to 0, off-to-on from 0 to 70.
		if(stateOld)
			translate = new TranslateAnimation(holder.getWidth()-image.getWidth(), 0, 0, 0);
		else
			translate = new TranslateAnimation(0, holder.getWidth()-image.getWidth(), 0, 0);

		translate.setDuration(100);
		translate.setRepeatCount(0);
		translate.setRepeatMode(Animation.RESTART);
		translate.setInterpolator(new AccelerateDecelerateInterpolator());
		// fillAfter keeps the knob drawn at its end position after the animation finishes.
		translate.setFillAfter(true);
		if(image==notificationToggleImage) translate.setAnimationListener(toggleAnimationListener);
		image.startAnimation(translate);
	}

	private final Animation.AnimationListener toggleAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{

		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Flip the stored breaking-news setting once the knob has moved
			notifState = !settings.isNotifBreakingNews();
			settings.setNotifBreakingNews(notifState);

			// Once the setting has flipped, the switcher shows the new state and fresh listeners
			// replace the ones removed in animateToggle.
			setToggleState(notificationToggleSwitcher, settings.isNotifBreakingNews());
			notificationToggleSwitcher.setOnClickListener(createToggleListener(notificationToggleSwitcher, notificationToggleImage));
			notificationToggleImage.setOnClickListener(createToggleListener(notificationToggleSwitcher, notificationToggleImage));
		}
	};

	/**
	 * Child 1 of the switcher is the "on" background and child 0 is the "off" background.
	 */
	private void setToggleState(ViewSwitcher holder, boolean state)
	{
		if (state)
			holder.setDisplayedChild(1);
		else
			holder.setDisplayedChild(0);
	}

	/**
	 * On: measures the parent and the knob with unspecified specs and places the knob at parent
	 * width minus knob width. Off: places it at 0. Posted with zero delay so it runs after the
	 * current message.
	 */
	private void alignToggle(final ImageView image, final boolean state)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The knob's parent must be a FrameLayout or the cast throws.
				FrameLayout parent = (FrameLayout)image.getParent();
				float x = 0;

				if(state)
				{
					parent.measure(0, 0);
					image.measure(0, 0);
					x = parent.getMeasuredWidth() - image.getMeasuredWidth();
				}

				// From Honeycomb on, the knob is placed with setX. Older versions fall back to
				// left or right gravity in new layout params.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					image.setX(x);
				}
				else
				{
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = state? Gravity.RIGHT : Gravity.LEFT;
					image.setLayoutParams(lp);
				}
			}
		}, 0);
	}

	private void refreshAppVersion()
	{
		PackageInfo packageInfo;
		try
		{
			// An empty or blank announcement string skips parsing and keeps the package version as
			// the label.
			String message = Announcement.loadAnnouncements(getActivity());
			packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String versionName = packageInfo.versionName;
			boolean isNewVersion = false;

			if(!message.trim().equals(""))
			{
				JSONObject attr = new JSONObject(message);
				JSONArray array = attr.getJSONArray("announcement");

				ArrayList<Announcement> items = Announcement.parseAnnouncements(array.toString());
				// When a newer announcement is found, its message replaces the version label. The
				// label turns bold and red, and the row becomes tappable to open the store page.
				Announcement item = Announcement.findNewerAnnouncement(getActivity(), items);
				if(item!=null)
				{
					versionName = item.getMessageText();
					// Loads the typeface from assets at fonts/ followed by the font_bold string
					// resource.
					Typeface face = Typeface.createFromAsset(getActivity().getAssets(), String.format("fonts/%s", getString(R.string.font_bold)));
					appVersionInfoText.setTypeface(face);
					appVersionInfoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.JTRedBold));
					isNewVersion = true;
					appVersionLayout.setOnClickListener(clickListener);
				}
			}

			// Without a newer announcement the row is not tappable.
			if(!isNewVersion)
				appVersionLayout.setOnClickListener(null);

			appVersionInfoText.setText(versionName);
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			appVersionLayout.setOnClickListener(null);
			appVersionInfoText.setText("");

			try
			{
				packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				String versionName = packageInfo.versionName;
				appVersionInfoText.setText(versionName);
			}
			catch(Exception e2)
			{
				e2.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			appVersionLayout.setOnClickListener(null);
			appVersionInfoText.setText("");

			try
			{
				packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				String versionName = packageInfo.versionName;
				appVersionInfoText.setText(versionName);
			}
			catch(Exception e2)
			{
				e2.printStackTrace();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshHeader();
	}

	/**
	 * Returns false until setupDrawer has supplied the layout.
	 */
	public boolean isDrawerOpen()
	{
		return drawerLayout!=null && drawerLayout.isDrawerOpen(drawerView);
	}

	public void closeDrawer()
	{
		if(drawerLayout!=null)
			drawerLayout.closeDrawer(drawerView);
	}

	public void openDrawer()
	{
		if(drawerLayout!=null)
			drawerLayout.openDrawer(drawerView);
	}

	/**
	 * drawerView is looked up by id in the activity, so fragmentId must be this fragment's
	 * container there. The drawer shadow is set on the START edge.
	 */
	public void setupDrawer(int fragmentId, DrawerLayout drawerLayout)
	{
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);

				// isAdded guards against the drawer closing after the fragment has left its
				// activity.
				if(isAdded())
					getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				refreshHeader();
				TrackerHub.sendScreenIfValid(getActivity(), "Sidebar");

				// The host returns an announcement. When its current version is above the last one
				// stored, that version is saved so it triggers only once. Example: stored 10,
				// announcement 12 saves 12, and the next open compares 12 > 12 and skips.
				Announcement announcement = ((MainActivity)getActivity()).onScrollThresholdPassed();
				if(announcement != null && announcement.getVersionCurrent() > settings.getNotifLastAppVersion())
				{
					settings.setNotifLastAppVersion(announcement.getVersionCurrent());
					((MainActivity)getActivity()).onScrollStart();
				}

				if(isAdded())
					getActivity().invalidateOptionsMenu();
			}
		};

		this.drawerLayout.addDrawerListener(drawerToggle);
		// The drawer layout is kept from taking focus on touch.
		this.drawerLayout.setFocusableInTouchMode(false);
		// syncState is posted to run after layout. The null check covers onDestroyView nulling the
		// toggle before the post runs.
		this.drawerLayout.post(new Runnable(){ @Override public void run() {
			if(drawerToggle!=null) drawerToggle.syncState();
		} });
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// drawerToggle must already exist, so setupDrawer has to run before any configuration
		// change reaches here.
		drawerToggle.onConfigurationChanged(newConfig);

		// An open invite dialog is dismissed and built again so it picks up the new
		// configuration's resources.
		if(inviteDialog!=null && inviteDialog.isShowing())
		{
			inviteDialog.dismiss();
			inviteDialog = PopupHelper.showActionDialog(getActivity(),
					getActivity().getResources().getString(R.string.sidebar_invite_friend),
					getActivity().getResources().getString(R.string.app_invite_subject),
					"http://m.onelink.me/YOUR_ONELINK_ID");
			inviteDialog.show();
		}
	}

	@Override
	public void onVisible()
	{
		super.onVisible();

		if(isDrawerOpen())
		{
			TrackerHub.sendScreenIfValid(getActivity(), "Sidebar");
		}

		// When the stored setting no longer matches notifState, only the switcher and knob visuals
		// are redrawn from the setting.
		if(notifState!=settings.isNotifBreakingNews())
		{
			setToggleState(notificationToggleSwitcher, settings.isNotifBreakingNews());
			alignToggle(notificationToggleImage, settings.isNotifBreakingNews());
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Trackers start here and stop in onStop, so each start is paired with a stop.
		TrackerHub.startAll(getActivity(), "Sidebar");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		TrackerHub.stopAll(getActivity());
	}
}
