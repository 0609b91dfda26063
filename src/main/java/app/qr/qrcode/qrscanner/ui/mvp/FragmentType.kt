/*
 * Four fixed constants identifying the scan, generate, history and settings screens.
 */
package app.qr.qrcode.qrscanner.ui.mvp

enum class FragmentType {
    SCAN,
    GENERATE,
    HISTORY,
    SETTINGS
}
