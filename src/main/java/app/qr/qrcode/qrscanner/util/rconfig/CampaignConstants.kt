/*
 * Remote config key names used by the campaign code, plus one further notifications string.
 * KEY_FIRST_CAMPAIGN is a plain val, not a compile-time constant.
 */
package app.qr.qrcode.qrscanner.util.rconfig

object CampaignConstants {
    const val KEY_FIRST_CAMPAIGN_TEXT = "campaign1_text"
    const val KEY_SECOND_CAMPAIGN = "campaign2"
    const val KEY_SECOND_CAMPAIGN_TEXT = "campaign2_text"
    const val KEY_CAMPAIGNS_ENABLED = "campaigns_enabled"
    @Suppress("unused")
    const val KEY_IN_APP_REVIEW_API = "in_app_review_api"
    val KEY_FIRST_CAMPAIGN = "campaign1"

    const val CAMPAIGN_NOTIFICATIONS = "qr_scanner_campaign_notifications"
}
