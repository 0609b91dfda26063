/*
 * Reads up to two campaigns from Firebase Remote Config and schedules or cancels a WorkManager job
 * for each. handleCampaigns loads each campaign through its getter. A present campaign with
 * retries left is turned back into JSON and queued as unique work named after its remote config
 * key. An absent campaign has that work cancelled. The retry count is read from SharedPreferences.
 */
package app.qr.qrcode.qrscanner.util.rconfig

import android.content.SharedPreferences
import android.util.Log

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import app.qr.qrcode.qrscanner.util.rconfig.CampaignConstants.KEY_CAMPAIGNS_ENABLED
import app.qr.qrcode.qrscanner.util.rconfig.CampaignConstants.KEY_FIRST_CAMPAIGN
import app.qr.qrcode.qrscanner.util.rconfig.CampaignConstants.KEY_FIRST_CAMPAIGN_TEXT
import app.qr.qrcode.qrscanner.util.rconfig.CampaignConstants.KEY_SECOND_CAMPAIGN
import app.qr.qrcode.qrscanner.util.rconfig.CampaignConstants.KEY_SECOND_CAMPAIGN_TEXT

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class CampaignHandler(private val sharedPreferences: SharedPreferences,
                      private val firebaseRemoteConfig: FirebaseRemoteConfig,
                      private val workManager: WorkManager) {

    /**
     * fetchAndActivate runs asynchronously, so reads made before it completes see the previously
     * activated or default values.
     */
    init {
        firebaseRemoteConfig.fetchAndActivate()
    }

    /**
     * A campaign exists only when the global enabled flag is true and the JSON is not empty, "{}"
     * or "null". Otherwise the result is null, which makes scheduleCampaign cancel that work.
     */
    private fun loadCampaign(campaignKey: String, campaignTextKey: String): Campaign? {

        val campaignEnabled = firebaseRemoteConfig.getBoolean(KEY_CAMPAIGNS_ENABLED)
        val campaignJson = firebaseRemoteConfig.getString(campaignKey)
        val messageOverride = firebaseRemoteConfig.getString(campaignTextKey)

        return when  {
            campaignEnabled && campaignJson != "{}" && campaignJson != "null" && campaignJson.isNotEmpty() ->
                parseCampaign(campaignJson, messageOverride)
            else -> null
        }
    }

    /**
     * Custom getter: every read fetches and parses again, so two reads can give different objects.
     */
    val firstCampaign: Campaign? get() = loadCampaign(KEY_FIRST_CAMPAIGN, KEY_FIRST_CAMPAIGN_TEXT)

    val secondCampaign: Campaign? get() = loadCampaign(KEY_SECOND_CAMPAIGN, KEY_SECOND_CAMPAIGN_TEXT)


    fun handleCampaigns() {
        scheduleCampaign(KEY_FIRST_CAMPAIGN, firstCampaign)
        scheduleCampaign(KEY_SECOND_CAMPAIGN, secondCampaign)
    }

    /**
     * KEEP leaves an already queued job with the same name untouched, so repeated calls do not
     * replace it. A campaign with no retries left is only logged, and its queued work is not
     * cancelled here.
     */
    private fun scheduleCampaign(campaignRemoteConfigKey: String, campaign: Campaign?) {
        if (campaign != null) {
            if (hasRetriesLeft(sharedPreferences, campaign)) {
                val campaignJson = Gson().toJson(campaign)
                val notificationRequest = CampaignWorker.getWorkRequest(campaignJson, campaign.hours_interval)
                workManager.enqueueUniqueWork(
                    campaignRemoteConfigKey, ExistingWorkPolicy.KEEP, notificationRequest
                )
                Log.d(TAG, "enqueueWork $campaignRemoteConfigKey")
            } else {
                Log.d(TAG, "$campaignRemoteConfigKey completed")
            }
        } else {
            workManager.cancelUniqueWork(campaignRemoteConfigKey)
            Log.d(TAG, "cancelWork $campaignRemoteConfigKey")
        }
    }

    companion object {

        private const val TAG = "RemoteConfigHandler"

        /**
         * A non-empty override text replaces the JSON message; malformed JSON gives null instead
         * of throwing.
         */
        private fun parseCampaign(json: String, message: String): Campaign? = try {
            Gson().fromJson(json, Campaign::class.java).apply {
                if (message.isNotEmpty()) {
                    this.message = message
                }
            }
        } catch (ex: JsonSyntaxException) {
            null
        }

        /**
         * Compares the count stored under campaign_<trimmed id>, or 0 if absent, with max_retries.
         * For example, max_retries 3 with a stored 2 is true, and a stored 3 is false.
         */
        private fun hasRetriesLeft(sharedPreferences: SharedPreferences, campaign: Campaign)
                = sharedPreferences.getInt(campaign.id.campaignIdToCampaignPreferenceKey(), 0) < campaign.max_retries
    }

}
