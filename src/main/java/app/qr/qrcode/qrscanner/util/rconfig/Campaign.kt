/*
 * Holds one campaign parsed from JSON; message can be replaced afterwards.
 */
package app.qr.qrcode.qrscanner.util.rconfig

data class Campaign(
    val id: String,
    val hours_interval: Int,
    val max_retries: Int,
    val link: String,
    val icon_link: String,
    var message: String
)
