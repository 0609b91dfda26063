/*
 * Runs CampaignHandler against remote config published through a temporary JSON file, then reads
 * the unique work WorkManager holds for the two campaign keys. The three rounds in the test share
 * the same WorkManager and preferences, so each round's expected states depend on the rounds
 * before it.
 */
package app.qr.qrcode.qrscanner.util.rconfig;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignHandlerRulesTest {

    /**
     * A remote config value is a string, so the campaign JSON is embedded as an escaped string
     * literal. hours_interval is always 2.
     */
    private static String campaign(String id, int maxRetries) {
        return "\"{\\\"id\\\":\\\"" + id + "\\\",\\\"hours_interval\\\":2,\\\"max_retries\\\":" + maxRetries
                + ",\\\"link\\\":\\\"https://example.com\\\",\\\"icon_link\\\":\\\"\\\",\\\"message\\\":\\\"Hi\\\"}\"";
    }

    /** Publishes the remote config, runs a handler as App does, and returns each key's work states. */
    private static List<List<WorkInfo.State>> handle(String config) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File file = File.createTempFile("remote-config", ".json");
        Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        // The handler's config comes from the file named by this property, which forgetConfig
        // clears after the test.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        WorkManager workManager = WorkManager.getInstance(context);
        new CampaignHandler(PreferenceManager.getDefaultSharedPreferences(context), FirebaseRemoteConfig.getInstance(), workManager)
                .handleCampaigns();
        List<List<WorkInfo.State>> states = new ArrayList<>();
        // The first key is read through the Kotlin object's INSTANCE getter, the second as a
        // constant field.
        for (String key : new String[]{CampaignConstants.INSTANCE.getKEY_FIRST_CAMPAIGN(), CampaignConstants.KEY_SECOND_CAMPAIGN}) {
            List<WorkInfo.State> keyStates = new ArrayList<>();
            for (WorkInfo info : workManager.getWorkInfosForUniqueWork(key).get()) keyStates.add(info.getState());
            states.add(keyStates);
        }
        return states;
    }

    @After
    public void forgetConfig() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
    }

    @Test
    public void onlyEnabledWellFormedCampaignsWithRetriesLeftAreScheduled() throws Exception {
        List<List<WorkInfo.State>> states = handle("{\"campaigns_enabled\":true,\"campaign1\":" + campaign("c1", 2)
                + ",\"campaign2\":\"{not json\"}");
        // The well-formed campaign1 with retries left is enqueued, and campaign2, which is not
        // valid JSON, schedules nothing.
        assertEquals("[[ENQUEUED], []]", states.toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());
        // The stored count of 1 for c2 matches its max_retries of 1, so c2 is not scheduled.
        // campaign1 is now "{}", and the work queued in the first round is cancelled.
        prefs.edit().putInt("campaign_c2", 1).commit();
        states = handle("{\"campaigns_enabled\":true,\"campaign1\":\"{}\",\"campaign2\":" + campaign("c2", 1) + "}");
        assertEquals("[[CANCELLED], []]", states.toString());

        // With campaigns disabled, nothing new is scheduled and the first key's work stays
        // cancelled.
        states = handle("{\"campaigns_enabled\":false,\"campaign2\":" + campaign("c3", 1) + "}");
        assertEquals("[[CANCELLED], []]", states.toString());
    }
}
