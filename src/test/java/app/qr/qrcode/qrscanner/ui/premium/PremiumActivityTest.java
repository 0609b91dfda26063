/*
 * Drives the premium purchase screen under Robolectric in a single test. It reads the benefit rows
 * from the RecyclerView and checks that the discount label is hidden by default. It then clicks
 * Buy and waits for a new bound service connection to appear, and requires that the click leaves
 * the activity's private "has_premium" flag unset. Last, it sets "premium_with_discount" in the
 * default shared preferences and builds a second activity that must show the discount label.
 */
package app.qr.qrcode.qrscanner.ui.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.qr.qrcode.qrscanner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    @Test
    public void benefitsAndDiscountShowAndBuyStaysUnpaid() throws Exception {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // Idling the main looper runs posted work such as the list layout, so the rows exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView benefits = activity.findViewById(R.id.premium_recycler_view);
        List<String> titles = new ArrayList<>();
        // Only attached child views are read, not adapter items, so all three expected rows must
        // be laid out on screen.
        for (int i = 0; i < benefits.getChildCount(); i++)
            titles.add(((TextView) benefits.getChildAt(i).findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("No ads", "Reports", "Support"), titles);
        assertEquals(activity.getString(R.string.premium_report_description),
                ((TextView) benefits.getChildAt(1).findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.discount_text).getVisibility());

        // Buy sends the purchase request to Checkout, which binds to the billing service for it.
        int connections = shadowOf(activity.getApplication()).getBoundServiceConnections().size();
        activity.findViewById(R.id.purchase_button).performClick();
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each round so
        // callbacks that lead to the binding can run.
        for (int i = 0; i < 250 && shadowOf(activity.getApplication()).getBoundServiceConnections().size() == connections; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().size() > connections);
        // These are the activity's own private preferences, not the default ones that hold the
        // discount flag.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("has_premium"));

        // commit() writes synchronously, so the next activity reads the flag during setup.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("premium_with_discount", true).commit();
        PremiumActivity discounted = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertEquals(View.VISIBLE, discounted.findViewById(R.id.discount_text).getVisibility());
    }
}
