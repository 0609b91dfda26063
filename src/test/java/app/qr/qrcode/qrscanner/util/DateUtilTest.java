/*
 * Checks DateUtil.isPresent against each filter choice read from string resources. The day choice
 * keeps 23 hours but not 25, month keeps 27 days but not 32, and year keeps 364 days but not 367,
 * while any other choice text, here choose_date, keeps even time 0.
 */
package app.qr.qrcode.qrscanner.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    @Test
    public void eachChoiceKeepsItsWindowAndOtherTextKeepsAll() {
        Context context = ApplicationProvider.getApplicationContext();
        String day = context.getString(R.string.day), month = context.getString(R.string.month), year = context.getString(R.string.year);
        // Each pair of values sits a few hours or days either side of its boundary, so the time
        // spent between calls cannot change the outcome.
        long now = System.currentTimeMillis(), hour = TimeUnit.HOURS.toMillis(1), days = TimeUnit.DAYS.toMillis(1);
        assertTrue(DateUtil.isPresent(now - 23 * hour, day, context));
        assertFalse(DateUtil.isPresent(now - 25 * hour, day, context));
        assertTrue(DateUtil.isPresent(now - 27 * days, month, context));
        assertFalse(DateUtil.isPresent(now - 32 * days, month, context));
        assertTrue(DateUtil.isPresent(now - 364 * days, year, context));
        assertFalse(DateUtil.isPresent(now - 367 * days, year, context));
        assertTrue(DateUtil.isPresent(0, context.getString(R.string.choose_date), context));
    }
}
