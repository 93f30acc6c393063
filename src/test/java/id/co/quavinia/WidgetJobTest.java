/*
 * Robolectric tests for the home-screen widget and the app's timer services. A widget is created
 * through the shadow AppWidgetManager and the list factory is built from AdapterFactoryService by
 * hand. refreshed() runs the services the app queued, in order, until JWidgetProvider.articles
 * fills, then reads the factory's rows as text. The settings tests drive WidgetSettingsActivity
 * through its list rows and dialogs, then check the saved category, the rows after the reload and
 * the update alarm's interval. The last test fires the app's alarms and reads the event log the
 * server received.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.finishAnimation;
import static id.co.quavinia.RunningApp.idle;
import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.server;
import static id.co.quavinia.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import id.co.quavinia.service.MaingamesTrackerTimerService;
import id.co.quavinia.service.SessionTimerService;
import id.co.quavinia.ui.activity.WidgetSettingsActivity;

import id.co.quavinia.ui.service.InitiateWidgetService;
import id.co.quavinia.ui.service.UpdateWidgetService;
import id.co.quavinia.ui.widget.AdapterFactoryService;
import id.co.quavinia.ui.widget.JWidgetProvider;
import id.co.quavinia.util.Managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import newsapi.NewsApiServer;

import technology.mainspring.babenews.R;

/**
 * The home-screen widget placed as a launcher places it: its services run as the provider starts
 * them, and its list shows one row per article of the widget's category.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    /**
     * Robolectric gives each test a fresh application, and this field is set when the test
     * instance is created.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void placedWidgetListsTheLatestArticles() {
        server();
        // The services the app starts are queued on the application's shadow, and refreshed()
        // picks them up from there.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(JWidgetProvider.class, R.layout.widget_layout);
        // The launcher binds the list to its factory once the views arrive.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(AdapterFactoryService.class).create().get()
                .onGetViewFactory(new Intent(app, AdapterFactoryService.class));
        // onCreate comes before any onDataSetChanged, the order in which a launcher calls them.
        factory.onCreate();
        String rows = refreshed(factory);
        assertTrue(rows, rows.contains("Jalur sepeda baru dibuka di pusat kota"));
        assertTrue(rows, rows.contains("Tim muda juara turnamen bulu tangkis"));
    }

    @Test
    public void widgetSettingsSaveCategoryAndIntervalAndTheWidgetReloads() {
        server();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(JWidgetProvider.class, R.layout.widget_layout);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(AdapterFactoryService.class).create().get()
                .onGetViewFactory(new Intent(app, AdapterFactoryService.class));
        factory.onCreate();
        // The first load is used up here, so the reload after the settings change can be told
        // apart from it.
        refreshed(factory);

        // The settings icon is tapped in the widget's inflated views, and the activity it starts
        // is read from the application's shadow.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.imgWidgetSetting).performClick();
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetSettingsActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<WidgetSettingsActivity> settings = Robolectric.buildActivity(WidgetSettingsActivity.class, open).setup();
        ListView list = settings.get().findViewById(R.id.list_settings);

        // Row 0 opens the interval dialog and row 2 the category picker, as the waits that follow
        // each tap show.
        clickItem(list, 0);
        Dialog interval = waitFor(() -> ShadowDialog.getLatestDialog());
        ((SeekBar) interval.findViewById(R.id.sizeBar)).setProgress(3);
        // The seek bar was set to progress 3 just above. Confirming stores the interval that the
        // end of the test reads back as 10800000 ms, which is 3 × 3600000, three hours.
        interval.findViewById(R.id.popUpButtonOK).performClick();

        clickItem(list, 2);
        // The picker is told apart from the interval dialog by identity, because getLatestDialog
        // keeps returning the old dialog until the new one shows.
        Dialog picker = waitFor(() -> ShadowDialog.getLatestDialog() != interval ? ShadowDialog.getLatestDialog() : null);
        pickNasional(picker);
        assertTrue(screenText(list).contains("Nasional"));

        // The settings screen is closed all the way to destroy before the reload, and the rows
        // must then come from the saved category.
        settings.pause().stop().destroy();
        String rows = refreshed(factory);
        assertTrue(rows, rows.contains("Harga cabai turun menjelang akhir tahun"));
        assertFalse(rows, rows.contains("Tim muda juara turnamen bulu tangkis"));
        // The next reload comes at the saved interval.
        assertEquals(10800000L, alarmOf(UpdateWidgetService.class).interval);
    }

    @Test
    public void categoryPickedWhenNoneWasPreselectedIsSaved() {
        server();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(JWidgetProvider.class, R.layout.widget_layout);
        // the stored widget category is one the server does not list, so no row starts selected
        Managers.getPrefManager().setWidgetArticleCategory(9);
        shadowOf(manager).getViewFor(widget).findViewById(R.id.imgWidgetSetting).performClick();
        idle();
        ListView list = Robolectric.buildActivity(WidgetSettingsActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(R.id.list_settings);

        // with no categories cached yet, the screen loads them first and then opens the picker
        clickItem(list, 2);
        // Waits for a dialog that holds the category list, because while categories load the
        // latest dialog may be a different one or none.
        Dialog picker = waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.lvComboCategory) != null ? d : null;
        });
        pickNasional(picker);
        // The tapped Nasional row is stored as category 2.
        assertEquals(2, Managers.getPrefManager().getWidgetArticleCategory());
        assertTrue(screenText(list).contains("Nasional"));
    }

    @Test
    public void timerServicesSendTheEventLogToTheLogUrl() {
        NewsApiServer server = server();
        openApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only logs past this count are considered, because earlier tests in the same JVM share
        // the server and its log list.
        int sent = server.logs.size();
        // Firing the alarm sends its pending intent, which queues the service start that
        // runStartedService then runs.
        alarms.fireAlarm(alarmOf(MaingamesTrackerTimerService.class));
        runStartedService(MaingamesTrackerTimerService.class);
        String pending = waitFor(() -> server.logs.size() > sent ? server.logs.get(sent) : null);
        // The event field is matched against the raw JSON text of the log.
        assertTrue(pending, pending.contains("\"e\":\"active\""));

        // The user leaves the app: every activity it shows goes to the background.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            // Only activities in the RESUMED stage are moved; each is paused and then stopped, the
            // order the platform uses.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        }
        int sent2 = server.logs.size();
        alarms.fireAlarm(alarmOf(SessionTimerService.class));
        runStartedService(SessionTimerService.class);
        String session = waitFor(() -> server.logs.size() > sent2 ? server.logs.get(sent2) : null);
        assertTrue(session, session.contains("\"e\":\"deactive\""));
        // The session log must carry only the deactive event and no leftover active one.
        assertFalse(session, session.contains("\"e\":\"active\""));
    }

    /** The alarm the app set to start a service of this type. */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(Class<? extends Service> type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The first alarm whose pending intent targets the service class by name wins; no
            // match fails the test.
            if (type.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        }
        throw new AssertionError("no alarm for " + type.getName());
    }

    /** A tap on a settings row; its bounce animation is run to its end as a drawn frame would. */
    private static void clickItem(ListView list, int position) {
        idle();
        // getChildAt counts only the visible children, so position is a row index only while the
        // list is scrolled to the top.
        View row = list.getChildAt(position);
        // The position is passed as the item id as well.
        list.performItemClick(row, position, position);
        finishAnimation(row);
    }

    /**
     * Runs the widget's services as the provider starts them until new articles reach the list
     * factory; answers its rows.
     */
    private String refreshed(RemoteViewsService.RemoteViewsFactory factory) {
        // A new empty list is set first, so the wait below ends only on articles loaded by this
        // refresh and not by an earlier one.
        JWidgetProvider.articles = new ArrayList<>();
        idle();
        // InitiateWidgetService runs before UpdateWidgetService, each with the intent the app
        // queued, and the looper is idled between them for the main-thread work they post.
        runStartedService(InitiateWidgetService.class);
        idle();
        runStartedService(UpdateWidgetService.class);
        waitFor(() -> JWidgetProvider.articles.isEmpty() ? null : true);
        // What notifyAppWidgetViewDataChanged makes the launcher do.
        factory.onDataSetChanged();
        return rows(factory);
    }

    /** Runs the service of this type the app started next, with the intent it was started with. */
    private void runStartedService(Class<? extends Service> type) {
        Intent started;
        do {
            // Queued starts of other types, or with no component, are discarded. If the type was
            // never started, the queue runs dry, getNextStartedService answers null, and the loop
            // fails with a NullPointerException.
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null || !type.getName().equals(started.getComponent().getClassName()));
        // Flags 0 and start id 1, as for the first start of a service.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /** The texts of the factory's rows, one a line. */
    private String rows(RemoteViewsService.RemoteViewsFactory factory) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews is inflated into a throwaway FrameLayout parent and read with
            // screenText, so hidden views add nothing.
            sb.append(screenText(factory.getViewAt(i).apply(app, new FrameLayout(app))));
        }
        return sb.toString();
    }

    /** Taps "Nasional" in the widget's category picker and confirms. */
    private static void pickNasional(Dialog picker) {
        ListView categories = picker.findViewById(R.id.lvComboCategory);
        idle();
        // Scans the visible rows for the one containing Nasional; if none does, getChildAt
        // eventually answers null and screenText throws.
        int nasional = 0;
        while (!screenText(categories.getChildAt(nasional)).contains("Nasional")) nasional++;
        // The position doubles as the item id, as in clickItem.
        categories.performItemClick(categories.getChildAt(nasional), nasional, nasional);
        picker.findViewById(R.id.popUpButtonOK).performClick();
        idle();
    }
}
