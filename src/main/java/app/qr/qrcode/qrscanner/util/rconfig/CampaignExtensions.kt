/*
 * Campaign helpers: a preference key built from a trimmed id (" a1 " gives "campaign_a1"), and an
 * icon load sized 100 that blocks the calling thread and returns null on any exception.
 */
package app.qr.qrcode.qrscanner.util.rconfig

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

fun String.campaignIdToCampaignPreferenceKey() = "campaign_" + this.trim()

fun Context.loadIconBitmap(iconLink: String?): Bitmap? = try {
    Glide.with(this).asBitmap()
        .load(iconLink)
        .apply(RequestOptions()
            .override(100))
        .submit()
        .get()
} catch (e: Exception) {
    null
}
