/*
 * Tracks an activity's dialogs by integer id, so that when the configuration changes the visible
 * dialog can be rebuilt or dismissed. It also forwards each lifecycle callback to a push-messaging
 * helper. Dialogs come either from the createDialog hook through openDialog, or ready-made through
 * showDialog with a dismiss callback. Both paths replace any dialog already stored under the same
 * id and record the id and arguments in lastDialogState. onConfigurationChanged reads that state
 * and the callback field to choose between reopening and only dismissing.
 */
package id.co.quavinia.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import id.co.quavinia.util.AppUtils;

/**
 * Activity that has support for dialogs, and other stuff related to base activity.
 */
abstract public class BaseDialogActivity extends AppCompatActivity {
    /**
     * Dialogs stay in this map after they are dismissed, which is why entries are checked with
     * isShowing before being acted on.
     */
    Map<Integer, Dialog> dialogs;
    /**
     * Holds the id and arguments of the most recent dialog. It starts as id 0 with no arguments,
     * which matches no entry unless a dialog is stored under id 0.
     */
    Pair<Integer, Bundle> lastDialogState;
    /**
     * Set only by showDialog and cleared by openDialog, so a non-null value means the last dialog
     * was supplied ready-made.
     */
    private DismissCallback dismissCallback;

    private com.moe.pushlibrary.MoEHelper pushManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogs = new HashMap<>();
        lastDialogState = Pair.create(0, null);
        pushManager = new com.moe.pushlibrary.MoEHelper(this);
        AppUtils.applyLanguage(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        pushManager.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        pushManager.onStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pushManager.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pushManager.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        pushManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pushManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pushManager.onNewIntent(this, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLanguage(this);
        // re-show the visible dialog so it picks up the new configuration
        if (dismissCallback == null) {
            // With no callback the dialog came from createDialog, so it can be rebuilt from the
            // saved id and args; openDialog then replaces the map entry.
            if (dialogs.get(lastDialogState.first) != null && dialogs.get(lastDialogState.first).isShowing()) {
                dialogs.get(lastDialogState.first).dismiss();
                openDialog(lastDialogState.first, lastDialogState.second);
            }
        } else {
            // A caller-built dialog cannot be rebuilt here, so it is only dismissed and its owner
            // is told through the callback.
            if (dialogs.get(lastDialogState.first) != null && dialogs.get(lastDialogState.first).isShowing()) {
                dialogs.get(lastDialogState.first).dismiss();
                dismissCallback.onDismiss();
            }
        }

    }

    void openDialog(int dialogId) {
        openDialog(dialogId, null);
    }

    /**
     * Does nothing when createDialog returns null, which is the default; the map and
     * lastDialogState are then left unchanged.
     */
    void openDialog(int dialogId, Bundle args) {
        dismissCallback = null;
        Dialog dialog = createDialog(dialogId, args);
        if (dialog != null) {
            // The old dialog under the same id is dismissed first, so one id never has two windows
            // on screen.
            if (dialogs.get(dialogId) != null) {
                dialogs.get(dialogId).dismiss();
            }
            dialogs.put(dialogId, dialog);
            dialog.show();

            lastDialogState = Pair.create(dialogId, args);
        }
    }

    public void showDialog(int dialogId, Dialog dialog, DismissCallback onDismissCallback) {
        displayDialog(dialogId, null, dialog, onDismissCallback);
    }

    private void displayDialog(int dialogId, Bundle args, Dialog dialog, DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
        if (dialogs.get(dialogId) != null) {
            dialogs.get(dialogId).dismiss();
        }
        dialogs.put(dialogId, dialog);
        dialog.show();

        lastDialogState = Pair.create(dialogId, args);
    }


    /**
     * Only ids already passed to openDialog or showDialog have a map entry to dismiss.
     */
    void closeDialog(int dialogId) {
        dialogs.get(dialogId).dismiss();
    }

    Dialog createDialog(int dialogId, Bundle args) {
        return null;
    }

    public interface DismissCallback {
        void onDismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
