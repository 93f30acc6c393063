/*
 * Base fragment that works out when it is really shown to the user, opens the login screen and
 * passes on its result, and shows and rebuilds dialogs keyed by a byte id. onVisible runs once
 * both a true visible hint and a created view exist, whichever arrives last, and again on resume
 * if the hint is still set. A login result from request code 99 is stored in onActivityResult and
 * delivered through onLoginStateChanged at the next onResume. Dialogs come from the overridable
 * createDialog and are cached per id, and the last id and arguments are kept so the dialog can be
 * rebuilt after a configuration change.
 */
package id.co.quavinia.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;

import id.co.quavinia.ui.activity.BaseDialogActivity;
import id.co.quavinia.ui.activity.LoginActivity;
import id.co.quavinia.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class BaseFragment extends Fragment {

	private boolean visible;
	/**
	 * True when a visible hint has arrived and onVisible has not yet consumed it, so a hint that
	 * comes before the view exists is acted on in onViewCreated.
	 */
	private boolean hintSeen;
	private boolean viewCreated;
	private Map<Byte, Dialog> dialogs;
	/**
	 * Id and arguments of the last dialog shown; it starts as id 0 with empty arguments, so a
	 * configuration change before any dialog looks up id 0.
	 */
	Pair<Byte, Bundle> pendingDialog;
	/**
	 * When set, a configuration change dismisses the showing dialog and calls this instead of
	 * re-showing it.
	 */
	private BaseDialogActivity.DismissCallback dialogCallback;

	/**
	 * Starts at 0, which is not Activity.RESULT_OK (-1), so an unset code counts as not
	 * successful.
	 */
	private int loginResultCode;
	private Intent loginResultData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogs = new HashMap<>();
		pendingDialog = Pair.create((byte) 0, new Bundle());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewCreated = true;
		if (hintSeen) {
			onVisible();
		}
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();
	}

	void onVisible() {
		hintSeen = false;
		visible = true;
	}

	/**
	 * Clears the visible flag whatever the argument is; subclasses read the argument.
	 */
	void onVisibilityChanged(boolean visible) {
		this.visible = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		hintSeen = isVisibleToUser;
		if (isVisibleToUser) {
			if (viewCreated) {
				onVisible();
			}
		} else if (visible) {
			onVisibilityChanged(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (visible) {
			onVisibilityChanged(false);
		}
	}

	void startLogin(int loginType, boolean isAutoLogin, String generatorLabel) {
		startLoginActivity(getActivity(), loginType, isAutoLogin, generatorLabel);
	}

	public void onLoginStateChanged(int loginType, boolean isAutoLogin) {

	}

	public void resetState() {

	}

	@Override
	public void onResume() {
		super.onResume();
		handlePendingLogin();
		// Also catches fragments whose hint was already true when they come back, for example
		// after onStop cleared visible.
		if (getUserVisibleHint() && !visible) {
			onVisible();
		}
	}

	void onLoginFailed() {
	}

	private void startLoginActivity(Activity activity, int loginType, boolean isAutoLogin, String
			generatorLabel) {
		// login type 2 needs the accounts permission first
		if (loginType == 2 &&
				!AppUtils.checkAndRequestPermission(activity, Manifest.permission.GET_ACCOUNTS)) {
			// When the check fails, no login activity is started.
			return;
		}

		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("login_type", loginType);
		intent.putExtra("login_auto", isAutoLogin);
		intent.putExtra("login_label", generatorLabel);
		// Request code 99 sends the result back through onActivityResult into the stored login
		// fields.
		startActivityForResult(intent, 99);
	}

	private void handlePendingLogin() {
		// A stored login result is passed on at the next resume, once; until a result has
		// arrived, the data is null and nothing is called.
		if (loginResultCode == Activity.RESULT_OK) {
			if (loginResultData != null) {
				onLoginStateChanged(loginResultData.getIntExtra("login_type", 0), true);
			}
		} else {
			if (loginResultData != null) {
				onLoginStateChanged(loginResultData.getIntExtra("login_type", 0), false);
			}
		}
		loginResultData = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 99) {
			loginResultCode = resultCode;
			loginResultData = data;
		} else if (requestCode == 200) {
			// Request code 200 counts as a failed login whatever its result code.
			onLoginFailed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With no callback, a showing dialog is dismissed and rebuilt from the stored id and
		// arguments so it uses the new configuration; with a callback, it is only dismissed and
		// the callback is told.
		if (dialogCallback == null) {
			if (dialogs.get(pendingDialog.first) != null && dialogs.get(pendingDialog.first).isShowing()) {
				dialogs.get(pendingDialog.first).dismiss();
				showDialog(pendingDialog.first, pendingDialog.second);
			}
		} else {
			if (dialogs.get(pendingDialog.first) != null && dialogs.get(pendingDialog.first).isShowing()) {
				dialogs.get(pendingDialog.first).dismiss();
				dialogCallback.onDismiss();
			}
		}
		AppUtils.applyLanguage(getActivity());
	}

	void showDialog(byte id) {
		showDialog(id, new Bundle());
	}

	void showDialog(byte id, Bundle args) {
		// Showing a new dialog drops any dismiss callback, so the next configuration change
		// rebuilds this dialog.
		dialogCallback = null;

		Dialog dialog = createDialog(id, args);
		// A null from createDialog leaves both the cache and the pending dialog unchanged.
		if (dialog != null) {
			dialogs.put(id, dialog);
			dialog.show();
			pendingDialog = Pair.create(id, args);
		}
	}

	Dialog createDialog(int dialogId, Bundle args) {
		// Returning null here means showDialog shows nothing unless a subclass overrides this; the
		// byte id is widened to int.
		return null;
	}

	@Override
	public void onDestroy() {
		// showDialog and onConfigurationChanged must not run after this point, because they use
		// the map and pending pair cleared here.
		dialogs = null;
		pendingDialog = null;
		dialogCallback = null;

		super.onDestroy();
	}
}
