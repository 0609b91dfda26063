/*
 * Immutable pair of an action label and a drawable resource ID; DetailItemBinding reads both to
 * fill one row's text and icon.
 */
package app.qr.qrcode.qrscanner.data.database.model;

import androidx.annotation.DrawableRes;

public class DetailModel {
    private final String action;
    private final int drawable;

    public DetailModel(String action, int drawable) {
        this.action = action;
        this.drawable = drawable;
    }

    public String getAction() {
        return action;
    }

    @DrawableRes
    public int getDrawable() {
        return drawable;
    }
}
