// Replaces androidx.databinding:databinding-adapters' TextViewBindingAdapter (not served): only
// the android:text setter the checked-in bindings call.
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

import androidx.databinding.BindingAdapter;

public class TextViewBindingAdapter {

    /** Sets the text only when it differs from what the view shows; null shows as empty. */
    @BindingAdapter("android:text")
    public static void setText(TextView view, CharSequence text) {
        if (text == null) {
            text = "";
        }
        if (!TextUtils.equals(text, view.getText())) {
            view.setText(text);
        }
    }
}
