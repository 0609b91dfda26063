/*
 * Checks how App start-up turns the remote-config campaign into unique work named "campaign1", and
 * what that work does once it runs. Each start writes a remote-config JSON file into a temporary
 * folder and points FirebaseRemoteConfig at it through a system property. It then calls
 * App.onCreate again and reads the single WorkInfo for "campaign1". runCampaign advances the main
 * looper past the campaign's interval and waits for the worker's background thread. The test then
 * checks the posted notification, its click and the show count kept in the default
 * SharedPreferences.
 */
package app.qr.qrcode.qrscanner.util.rconfig;

import static android.os.Looper.getMainLooper;
import static androidx.work.WorkInfo.State.CANCELLED;
import static androidx.work.WorkInfo.State.ENQUEUED;
import static androidx.work.WorkInfo.State.SUCCEEDED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.qr.qrcode.qrscanner.app.App;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignHandlerTest {
    /**
     * Format template whose %s takes the icon file's path; hours_interval 2 matches the two hours
     * runCampaign idles, and max_retries 2 matches the two runs before the last start comes back
     * SUCCEEDED.
     */
    private static final String CAMPAIGN = "{\"id\":\"spring\",\"hours_interval\":2,\"max_retries\":2,"
            + "\"link\":\"https://example.com/offer\",\"icon_link\":\"%s\",\"message\":\"Scan more\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final App app = ApplicationProvider.getApplicationContext();

    /** Writes the remote-config file, starts the app again and gives campaign1's work state. */
    private WorkInfo.State start(boolean enabled, String campaign) throws Exception {
        File file = new File(folder.getRoot(), "remote-config.json");
        // The campaign text is spliced in as raw JSON, so callers pass either an object or a
        // quoted string.
        Files.write(file.toPath(), ("{\"campaigns_enabled\":" + enabled + ",\"campaign1\":" + campaign + "}")
                .getBytes(StandardCharsets.UTF_8));
        // App.onCreate reads the file named here, and forgetFile clears the property after each
        // test.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        app.onCreate();
        return work();
    }

    private WorkInfo.State work() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("campaign1").get();
        // Each start must leave exactly one entry under the unique name, however often it was
        // enqueued or cancelled before.
        assertEquals(1, work.size());
        return work.get(0).getState();
    }

    /** Idles the main looper past the interval, then until the worker, on its own thread, is done. */
    private void runCampaign() throws Exception {
        // Moves the main looper's clock forward by the 2-hour interval so the delayed work becomes
        // due.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(2));
        // Polls up to 500 times at 20 ms each, about 10 seconds; each pass idles the looper so
        // main-thread callbacks posted by the worker get to run.
        for (int i = 0; i < 500 && !work().isFinished(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(SUCCEEDED, work());
    }

    @After
    public void forgetFile() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
    }

    @Test
    public void startShowsTheCampaignAfterItsIntervalUntilMaxRetries() throws Exception {
        // A solid red 100x100 PNG on disk serves as icon_link, so the notification's large icon
        // can be checked by the colour of its centre pixel.
        Bitmap icon = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        File iconFile = folder.newFile("icon.png");
        try (FileOutputStream out = new FileOutputStream(iconFile)) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String campaign = String.format(CAMPAIGN, iconFile.getPath());
        // Enabled campaign gives ENQUEUED, then campaign1 as the JSON string "{}" cancels it,
        // enabling it again re-enqueues it, and campaigns_enabled false cancels it.
        assertEquals(ENQUEUED, start(true, campaign));
        assertEquals(CANCELLED, start(true, "\"{}\""));
        assertEquals(ENQUEUED, start(true, campaign));
        assertEquals(CANCELLED, start(false, campaign));

        // The last start above cancelled the work, so it is enqueued again before it runs.
        assertEquals(ENQUEUED, start(true, campaign));
        runCampaign();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(CampaignConstants.CAMPAIGN_NOTIFICATIONS, shown.get(0).getChannelId());
        assertEquals("Scan more", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Bitmap large = ((BitmapDrawable) shown.get(0).getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(Color.RED, large.getPixel(large.getWidth() / 2, large.getHeight() / 2));
        // Sending the content intent starts an activity that Robolectric records; its data must be
        // the campaign's link.
        shown.get(0).contentIntent.send();
        assertEquals(Uri.parse("https://example.com/offer"), shadowOf(app).getNextStartedActivity().getData());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The show count is stored under a key derived from the campaign id "spring"; one run
        // gives 1.
        String count = CampaignExtensionsKt.campaignIdToCampaignPreferenceKey("spring");
        assertEquals(1, preferences.getInt(count, 0));

        // The second run brings the count to 2, equal to max_retries, so the next start leaves the
        // finished work at SUCCEEDED instead of enqueuing it.
        assertEquals(ENQUEUED, start(true, campaign));
        runCampaign();
        assertEquals(2, preferences.getInt(count, 0));
        assertEquals(SUCCEEDED, start(true, campaign));
    }
}
