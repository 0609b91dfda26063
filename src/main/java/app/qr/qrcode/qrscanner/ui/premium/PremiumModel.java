package app.qr.qrcode.qrscanner.ui.premium;

import androidx.annotation.DrawableRes;

/**
 * One premium benefit in the list: a title, a description and an icon.
 */
public class PremiumModel {
    private final String title;
    private final String description;
    private final int drawable;

    public PremiumModel(String title, String description, @DrawableRes int drawable) {
        this.title = title;
        this.description = description;
        this.drawable = drawable;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @DrawableRes
    public int getDrawable() {
        return drawable;
    }
}
