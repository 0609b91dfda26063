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
import android.net.Uri;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.qr.qrcode.qrscanner.app.App;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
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
    private static final String CAMPAIGN = "{\"id\":\"spring\",\"hours_interval\":2,\"max_retries\":2,"
            + "\"link\":\"https://example.com/offer\",\"icon_link\":\"\",\"message\":\"Scan more\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final App app = ApplicationProvider.getApplicationContext();

    /** Writes the remote-config file, starts the app again and gives campaign1's work state. */
    private WorkInfo.State start(boolean enabled, String campaign) throws Exception {
        File file = new File(folder.getRoot(), "remote-config.json");
        Files.write(file.toPath(), ("{\"campaigns_enabled\":" + enabled + ",\"campaign1\":" + campaign + "}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        app.onCreate();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("campaign1").get();
        assertEquals(1, work.size());
        return work.get(0).getState();
    }

    @After
    public void forgetFile() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
    }

    @Test
    public void startShowsTheCampaignAfterItsIntervalUntilMaxRetries() throws Exception {
        assertEquals(ENQUEUED, start(true, CAMPAIGN));
        assertEquals(CANCELLED, start(true, "\"{}\""));
        assertEquals(ENQUEUED, start(true, CAMPAIGN));
        assertEquals(CANCELLED, start(false, CAMPAIGN));

        assertEquals(ENQUEUED, start(true, CAMPAIGN));
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(2));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(CampaignConstants.CAMPAIGN_NOTIFICATIONS, shown.get(0).getChannelId());
        assertEquals("Scan more", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        shown.get(0).contentIntent.send();
        assertEquals(Uri.parse("https://example.com/offer"), shadowOf(app).getNextStartedActivity().getData());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        String count = CampaignExtensionsKt.campaignIdToCampaignPreferenceKey("spring");
        assertEquals(1, preferences.getInt(count, 0));

        assertEquals(ENQUEUED, start(true, CAMPAIGN));
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(2));
        assertEquals(2, preferences.getInt(count, 0));
        assertEquals(SUCCEEDED, start(true, CAMPAIGN));
    }
}
