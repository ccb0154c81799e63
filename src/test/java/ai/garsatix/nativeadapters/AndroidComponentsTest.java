/*
 * Tests the native adapter components under Robolectric against the shared test Application.
 * RunnerForegroundService counts jobs and an environment flag in its notification and keeps a wake
 * lock. AgentIntentReceiver must finish each async broadcast. ShareTargetActivity must finish for
 * shared text and for two streams. The last test drives task notifications and WorkManager
 * background refresh through MainActivity's native channel. It first grants POST_NOTIFICATIONS and
 * creates the startup provider that initialises WorkManager.
 */
package ai.garsatix.nativeadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garsatix.mobile.MainActivity;
import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import org.robolectric.RuntimeEnvironment;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.DefaultWorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import kotlinx.coroutines.Dispatchers;
import androidx.work.WorkManager;
import example.ChannelExample;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** J15, J16, J30, J31, J32: notifications, background refresh, broadcasts, share target, service. */
@RunWith(RobolectricTestRunner.class)
public class AndroidComponentsTest {
    private static final String NATIVE = "garsatix/native_adapters";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an explicit service intent with an action and a job_id extra. The environment actions
     * pass null as the job id.
     */
    private Intent action(String action, String jobId) {
        return new Intent(app, RunnerForegroundService.class).setAction(action).putExtra("job_id", jobId);
    }

    private String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing, so a bad
        // notification fails at the assertEquals.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void serviceTracksJobsAndEnvironmentAndStopsWhenNothingIsLeft() {
        ServiceController<RunnerForegroundService> controller = Robolectric.buildService(RunnerForegroundService.class).create();
        RunnerForegroundService service = controller.get();
        // The value 3 is Service.START_REDELIVER_INTENT. Starts with the distinct job ids a and b
        // add up to the count of 2 shown in the text.
        assertEquals(3, service.onStartCommand(action("ai.garsatix.action.RUNNER_FOREGROUND_START", "a"), 0, 1));
        service.onStartCommand(action("ai.garsatix.action.RUNNER_FOREGROUND_START", "b"), 0, 2);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Мобильный агент работает", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Выполняется задач: 2", text(shown));
        // getLatestWakeLock returns the most recently created wake lock, which is the one taken
        // while jobs run.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // While the environment is active, finishing a and then b lowers the count from 2 to 1 and
        // then leaves the environment-only text, and the service does not stop itself.
        service.onStartCommand(action("ai.garsatix.action.RUNNER_ENVIRONMENT_START", null), 0, 3);
        assertEquals("Среда Alpine активна, задач: 2", text(shadowOf(service).getLastForegroundNotification()));
        service.onStartCommand(action("ai.garsatix.action.RUNNER_FOREGROUND_FINISH", "a"), 0, 4);
        assertEquals("Среда Alpine активна, задач: 1", text(shadowOf(service).getLastForegroundNotification()));
        service.onStartCommand(action("ai.garsatix.action.RUNNER_FOREGROUND_FINISH", "b"), 0, 5);
        assertEquals("Среда Alpine активна для фоновых процессов", text(shadowOf(service).getLastForegroundNotification()));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Stopping the environment with no jobs left stops the service and releases the lock.
        // activeJobs is static, so it has to end up empty here.
        service.onStartCommand(action("ai.garsatix.action.RUNNER_ENVIRONMENT_STOP", null), 0, 6);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(lock.isHeld());
        assertTrue(RunnerForegroundService.activeJobs.isEmpty());
        controller.destroy();
    }

    @Test
    public void receiverFinishesEveryTaskBroadcast() throws Exception {
        // Each action gets a fresh receiver and a hand-built PendingResult. getFuture().get waits
        // for the receiver to call finish and fails with a timeout after 10 seconds if it never
        // does.
        for (String name : new String[]{"START_TASK", "APPROVE_TASK", "OPEN_TASK"}) {
            AgentIntentReceiver receiver = new AgentIntentReceiver();
            BroadcastReceiver.PendingResult pending = new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
            receiver.setPendingResult(pending);
            receiver.onReceive(app, new Intent("ai.garsatix.action." + name).putExtra("taskId", "t-1"));
            shadowOf(pending).getFuture().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void shareTargetFinishesForTextAndForTwoStreams() {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
        Intent streams = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        // Both URIs travel only in the ClipData, one from newRawUri with an empty label and one as
        // an added item.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://x/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://x/2")));
        streams.setClipData(clip);
        for (Intent intent : new Intent[]{text, streams}) {
            ActivityController<ShareTargetActivity> controller = Robolectric.buildActivity(ShareTargetActivity.class, intent).setup();
            // isFinishing is checked only after ChannelExample.idle(), so the activity may finish
            // from posted work rather than during setup.
            ChannelExample.idle();
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void taskNotificationsRefreshAndChannelThroughMainActivity() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Android creates the manifest's InitializationProvider at start, and it initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "ai.garsatix.mobile.androidx-startup");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("taskId", "plain");
        args.put("title", "Первая");
        args.put("body", "Тело");
        // The args map is mutated and reused, so approve and approve-b inherit the title and body,
        // and approve-b also keeps showApproveAction true.
        ChannelExample.send(activity, NATIVE, "showTaskNotification", args, null, null, 20000);
        args.put("taskId", "approve");
        args.put("showApproveAction", true);
        Map<String, Object> shown = (Map<String, Object>) ChannelExample.send(activity, NATIVE, "showTaskNotification", args, null, null, 20000);
        assertEquals("notification", shown.get("surface"));
        args.put("taskId", "approve-b");
        ChannelExample.send(activity, NATIVE, "showTaskNotification", args, null, null, 20000);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(3, shadowOf(manager).getAllNotifications().size());
        // Notifications are looked up by taskId.hashCode(), so each task id has its own
        // notification id.
        Notification approve = shadowOf(manager).getNotification("approve".hashCode());
        assertEquals("garsatix_agent", approve.getChannelId());
        // With showApproveAction there are two actions and without it one, so actions[1] is the
        // approve action.
        assertEquals(2, approve.actions.length);
        Notification plain = shadowOf(manager).getNotification("plain".hashCode());
        assertEquals(1, plain.actions.length);
        // Each notification opens and approves its own task, whatever was posted after it.
        assertEquals("plain", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("taskId"));
        assertEquals("approve", shadowOf(approve.actions[1].actionIntent).getSavedIntent().getStringExtra("taskId"));
        args.put("taskId", "plain");
        // Cancelling by taskId removes only that notification, which takes the count from 3 to 2.
        ChannelExample.send(activity, NATIVE, "cancelTaskNotification", args, null, null, 20000);
        assertNull(shadowOf(manager).getNotification("plain".hashCode()));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        ChannelExample.send(activity, NATIVE, "registerBackgroundTasks", new HashMap<>(), null, null, 20000);
        // The channel check comes after registerBackgroundTasks, which must leave the
        // garsatix_agent channel in place.
        assertTrue(manager.getNotificationChannel("garsatix_agent") != null);
        // Scheduling twice under the default name still yields one unique work entry, with
        // WorkManager's minimum periodic interval of 15 minutes.
        for (int i = 0; i < 2; i++) {
            ChannelExample.send(activity, NATIVE, "scheduleBackgroundRefresh", new HashMap<>(), null, null, 20000);
        }
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("garsatix_refresh").get(10, TimeUnit.SECONDS);
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains("garsatix_refresh"));
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        Map<String, Object> named = new HashMap<>();
        // uniqueName switches to a separate unique name, which also stays a single entry when
        // scheduled twice.
        named.put("uniqueName", "refresh_on_start");
        for (int i = 0; i < 2; i++) {
            ChannelExample.send(activity, NATIVE, "scheduleBackgroundRefresh", named, null, null, 20000);
        }
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh_on_start").get(10, TimeUnit.SECONDS).size());

        // The worker, as WorkManager creates it, schedules the same unique work again.
        WorkManager.getInstance(app).cancelUniqueWork("garsatix_refresh").getResult().get(10, TimeUnit.SECONDS);
        // Built by hand with a random id, empty input data, no tags and run attempt count 1. The
        // worker itself is never enqueued, so only its own scheduling can enqueue work again.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(), Dispatchers.getDefault(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), DefaultWorkerFactory.INSTANCE, null, null);
        // createWorkerWithDefaultFallback instantiates AgentRefreshWorker by class name through
        // reflection, as WorkManager would.
        ListenableWorker worker = DefaultWorkerFactory.INSTANCE.createWorkerWithDefaultFallback(app, AgentRefreshWorker.class.getName(), params);
        assertTrue(worker.startWork().get(10, TimeUnit.SECONDS) instanceof ListenableWorker.Result.Success);
        work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("garsatix_refresh").get(10, TimeUnit.SECONDS);
        // The cancelled entry may still be listed under the unique name, so the test looks for any
        // ENQUEUED entry instead of checking the size.
        assertTrue(work.stream().anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED));
    }
}
