/*
 * Drives the alert paths end to end against a local stub server. A custom rule and the daily
 * summary each go from alarm broadcast to job to posted notification, scheduling gives each rule
 * time its own job, and a push to an unpaid user re-registers instead of posting. fireAlarm and
 * runJob replay what AlarmManager and JobScheduler would do, so a test calls them in that order
 * after setting up preferences and rules. Room calls go through one background thread, and each
 * test first clears the static singletons and preferences left by an earlier test's application.
 */
package net.bravidex.darksky.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.StubServer;
import app.alarm.AlarmScheduleStore;
import app.cache.AppPrefs;
import app.cache.NotificationRule;
import app.data.forecast.DataPoint;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherForecast;
import app.forecast.model.AlertSettings;
import app.util.AppResources;
import app.util.UnitConverter;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

// Alerts against stubs/server/stub_server.py: alarms fire, jobs run and pushes arrive as Android delivers them.
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    StubServer server;
    Application app;
    NotificationManager nm;
    /**
     * One worker thread for every DAO call, so Room work runs in submission order and off the main
     * thread; it is shut down after each test.
     */
    final ExecutorService db = Executors.newSingleThreadExecutor(); // Room refuses the main thread

    @Before public void start() throws Exception {
        server = new StubServer();
        app = RuntimeEnvironment.getApplication();
        // these statics outlive the application of an earlier test
        AppPrefs.prefs = null;
        AppPrefs.initPrefs(app);
        AppDatabase.instance = null;
        DarkSkyApp.debugSettings = null;
        UnitConverter.currentSystem = "auto";
        server.use();
        nm = app.getSystemService(NotificationManager.class);
    }

    @After public void stop() {
        server.stop();
        db.shutdown();
    }

    // Fires the due alarm with this action as AlarmManager does and delivers the broadcast.
    void fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Takes the first scheduled alarm whose PendingIntent carries this action. The assertion
        // message is the action, so a missing alarm is named in the failure.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
                .filter(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().orElse(null);
        assertNotNull(action, alarm);
        alarms.fireAlarm(alarm);
        // The broadcast is queued on the main looper; idling delivers it to the receiver before
        // the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs a pending job as JobScheduler does: onStartJob with the job's id and extras, then waits for jobFinished.
    void runJob(int id, Class<? extends JobService> type) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(id);
        assertNotNull("job " + id, job);
        // JobParameters has no public constructor, so the declared one with the most parameters is
        // filled by type. The first int gets the job id and later ints get 0, booleans get false,
        // a PersistableBundle gets the job's extras, and anything else gets null. For id 475 and a
        // constructor taking (int, PersistableBundle, Bundle, boolean), the arguments are 475, the
        // extras, null and false.
        Constructor<?> c = Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).get();
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        int jobId = id;
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) { args[i] = jobId; jobId = 0; }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == PersistableBundle.class) args[i] = job.getExtras();
        }
        c.setAccessible(true);
        JobService service = Robolectric.buildService(type).create().get();
        scheduler.cancel(id); // a one-shot job leaves the queue when it starts
        // onStartJob must return true, which means the work goes on in the background and ends
        // with jobFinished.
        assertTrue(service.onStartJob((JobParameters) c.newInstance(args)));
        // Polls every 50 ms for up to 20 s; the assertion after it fails if the job never
        // finished.
        for (long end = System.currentTimeMillis() + 20000; !shadowOf(service).getIsJobFinished()
                && System.currentTimeMillis() < end; Thread.sleep(50)) { }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /**
     * String.valueOf turns a missing title into the text null, which fails the equality checks
     * instead of throwing.
     */
    static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

    @Test public void customRulePostsOnlyWhenTheForecastMeetsIt() throws Exception {
        AppPrefs.setNotificationLocation(new GeoPlace("San Francisco", 37.7749, -122.4194));
        AlarmScheduleStore store = AppDatabase.getInstance(app).customNotificationDao();
        // a new database first stores its two example rules (switched off)
        db.submit(() -> { while (store.getAllScheduledAlarms().size() < 2) Thread.sleep(20); return null; }).get(20, TimeUnit.SECONDS);
        // A rule titled Warm at 6:15 whose condition is a temperature above -40, which every
        // forecast hour meets, so the first run must post.
        NotificationRule rule = new NotificationRule(new AlertSettings(null, "Warm", 6, 15, 1), new app.forecast.model.NotificationRule(
                null, null, "temperature", "any", "above", -40.0, UnitConverter.currentSystem));
        db.submit(() -> store.insertAlarm(app, rule)).get(); // as the editor saves a new rule
        fireAlarm(AlarmReceiver.ACTION_CUSTOM);
        // Job ids are 100 plus the minute of the day: 6 * 60 + 15 = 375, so this rule's job is
        // 475.
        runJob(100 + 6 * 60 + 15, CustomNotificationJobService.class);
        // Skips the group summary, which has FLAG_GROUP_SUMMARY set, and takes the rule's own
        // notification.
        Notification n = shadowOf(nm).getAllNotifications().stream().filter(p -> (p.flags & Notification.FLAG_GROUP_SUMMARY) == 0).findFirst().get();
        assertEquals("Warm", title(n));
        assertEquals("general_channel", n.getChannelId());
        assertEquals("SAN FRANCISCO", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.endsWith(".") && !text.endsWith("..")); // one sentence, one period

        nm.cancelAll();
        rule.conditions.get(0).threshold = 140.0; // edited: no forecast hour is above 140
        db.submit(() -> store.rescheduleOnTimeChange(app, rule, 6, 15)).get(); // the first run set the next alarm
        fireAlarm(AlarmReceiver.ACTION_CUSTOM);
        runJob(100 + 6 * 60 + 15, CustomNotificationJobService.class);
        // With the threshold at 140 the job runs but posts nothing, not even a summary.
        assertEquals(0, shadowOf(nm).size());

        db.submit(() -> store.deleteAlarm(app, rule)).get(); // the editor's delete
        // Only the two example rules remain once the test's rule is deleted.
        assertEquals(2, (int) db.submit(() -> store.getAllScheduledAlarms().size()).get());
    }

    // rules at 8:30 and 9:29 fire as two jobs, one for each time of day
    @Test public void customRulesAtDifferentTimesGetTheirOwnJobs() {
        CustomNotificationJobService.schedule(app, 8, 30);
        CustomNotificationJobService.schedule(app, 9, 29);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // 8 * 60 + 30 = 510 gives job 610, and 9 * 60 + 29 = 569 gives job 669; distinct minutes
        // mean distinct jobs.
        assertNotNull(scheduler.getPendingJob(100 + 8 * 60 + 30));
        assertNotNull(scheduler.getPendingJob(100 + 9 * 60 + 29));
    }

    @Test public void bootSetsTheDailyAlarmAndTheJobPostsTheDaysSummary() throws Exception {
        assertEquals(4, shadowOf(nm).getNotificationChannels().size()); // created when the app started
        AppPrefs.setLastLocation(37.7749, -122.4194); // following the current location, last known here
        AppPrefs.setDailySummary(true);
        // The boot broadcast goes to the app's receivers as the system would send it. The alarm is
        // then polled for up to 10 s, since it need not be set by the time the looper is idle.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (long end = System.currentTimeMillis() + 10000; alarms.getScheduledAlarms().isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(50)) { }
        fireAlarm(AlarmReceiver.ACTION_DAILY);
        // The daily summary runs as job 10 and posts notification 203.
        runJob(10, DailyNotificationJobService.class);
        Notification n = shadowOf(nm).getNotification(203);
        assertNotNull(n);
        // Reads back the forecast the job fetched, at the last location to two decimals, so the
        // expected texts come from the same data.
        WeatherForecast f = db.submit(() -> AppResources.getCachedForecast(app, new GeoPlace(null, 37.77, -122.42))).get(); // what the job fetched
        boolean evening = AppResources.isEvening(f.timezone);
        // In the evening the summary is about tomorrow, daily[1]; otherwise it is about today,
        // daily[0].
        DataPoint day = f.daily[evening ? 1 : 0];
        assertEquals((evening ? "Tomorrow" : "Today") + ": High " + AppResources.formatTemperature(day.temperatureHigh)
                + ", low " + AppResources.formatTemperature(day.getTemperatureLow()) + ".", title(n));
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(f.hourlySummary));
    }

    // Pushes are premium; unpaid (the billing stand-in's answer) a push posts nothing and the device
    // registers again, handing the server its quiet hours, which the server applies to what it pushes.
    @Test public void unpaidPushPostsNothingAndReregistersWithQuietHours() throws Exception {
        AppPrefs.setFcmToken(app, "token-1");
        AppPrefs.setDoNotDisturb(true);
        // The service is created and handed a nextHour push directly, as Firebase delivers one.
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "nextHour").addData("message", "Light rain starting in 10 min.").build());
        assertEquals(0, shadowOf(nm).size());
        // The stub server lists the requests it received under /_received; the body of the first
        // one is the registration the push caused.
        JSONObject sent = new JSONArray(new String(new URL(server.base + "/_received").openStream().readAllBytes(), "UTF-8"))
                .getJSONObject(0).getJSONObject("body");
        assertEquals("token-1", sent.getString("token"));
        assertFalse(sent.getBoolean("subscribed"));
        assertTrue(sent.getBoolean("doNotDisturb"));
        assertEquals(2300, sent.getInt("doNotDisturbStart"));
        assertEquals(700, sent.getInt("doNotDisturbEnd"));
    }
}
