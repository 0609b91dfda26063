// Replaces Snacky (de.mateware.snacky, not served): a builder of Material Snackbars on the
// activity's layout root, coloured by kind (warning, error, success, info).
package de.mateware.snacky;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public class Snacky {
    private static final int WARNING = 0xFFFFA000;
    private static final int ERROR = 0xFFD32F2F;
    private static final int SUCCESS = 0xFF388E3C;
    private static final int INFO = 0xFF1976D2;

    private Snacky() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Activity activity;
        private CharSequence text = "";
        private int textRes;
        private int duration = Snackbar.LENGTH_LONG;
        private int maxLines;
        private int actionTextRes;
        private View.OnClickListener actionClickListener;

        private Builder() {
        }

        public Builder setActivty(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            this.textRes = 0;
            return this;
        }

        public Builder setText(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder setActionText(int actionTextRes) {
            this.actionTextRes = actionTextRes;
            return this;
        }

        public Builder setActionClickListener(View.OnClickListener listener) {
            this.actionClickListener = listener;
            return this;
        }

        /**
         * Each kind here only sets a background colour, while the library's kinds also add an
         * icon.
         */
        public Snackbar warning() {
            return make(WARNING);
        }

        public Snackbar error() {
            return make(ERROR);
        }

        public Snackbar success() {
            return make(SUCCESS);
        }

        public Snackbar info() {
            return make(INFO);
        }

        /**
         * Attaches to the first child of the content frame (the layout's root), so that a
         * CoordinatorLayout root becomes the snackbar's parent.
         */
        private Snackbar make(int color) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            View root = content.getChildCount() > 0 ? content.getChildAt(0) : content;
            CharSequence message = textRes != 0 ? activity.getText(textRes) : text;
            Snackbar snackbar = Snackbar.make(root, message == null ? "" : message, duration);
            snackbar.getView().setBackgroundColor(color);
            TextView textView = snackbar.getView()
                    .findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            if (actionTextRes != 0) {
                snackbar.setAction(actionTextRes, actionClickListener);
                snackbar.setActionTextColor(Color.WHITE);
            }
            if (maxLines > 0) {
                textView.setMaxLines(maxLines);
            }
            return snackbar;
        }
    }
}
