/*
 * Robolectric checks of values QRModel derives from its fields: the icon and label for a scan
 * type, the date strings from the timestamp, and when latitude and longitude count as a location.
 */
package app.qr.qrcode.qrscanner.data.database.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.qr.qrcode.qrscanner.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRModelTest {

    /**
     * Only type and timestamp vary; content, format and the last argument stay fixed.
     */
    private static QRModel model(String type, long timestamp) {
        return new QRModel(timestamp, "content", "content", type, "QR_CODE", (String) null);
    }

    @Test
    public void typeGivesItsIconAndLabel() {
        // Types pair with icons by index: lower-case wifi still maps, ISBN and PRODUCT share the
        // barcode icon, and VIN falls to the QR code icon.
        String[] types = {"GEO", "ADDRESSBOOK", "ISBN", "CALENDAR", "SMS", "TEXT", "TEL", "EMAIL_ADDRESS", "URI", "wifi", "PRODUCT", "VIN"};
        int[] icons = {R.drawable.map_marker_icon, R.drawable.account_icon, R.drawable.barcode_icon, R.drawable.calendar_icon,
                R.drawable.message_text_icon, R.drawable.format_text_icon, R.drawable.phone_icon, R.drawable.email_icon,
                R.drawable.web_icon, R.drawable.wifi_icon, R.drawable.barcode_icon, R.drawable.qrcode_icon};
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], icons[i], model(types[i], 0).getDrawable());
        // Label form: first letter upper-case, the rest lower-case, underscore kept.
        assertEquals("Email_address", model("EMAIL_ADDRESS", 0).getFormattedResultType());
    }

    @Test
    public void datesAreFormattedAndZeroCoordinatesMeanNoLocation() {
        Calendar calendar = Calendar.getInstance();
        // Local time 4 March 2021, 09:05, formats as day.month.year.
        calendar.set(2021, Calendar.MARCH, 4, 9, 5);
        QRModel model = model("TEXT", calendar.getTimeInMillis());
        assertEquals("04.03.2021", model.getFormattedDate());
        String[] dateTime = model.getFormattedDateTime("|").split("\\|");
        assertEquals(2, dateTime.length);
        assertTrue(dateTime[0].contains("2021"));

        assertFalse(model.hasLocation());
        // Latitude alone, with longitude still zero, is no location and getLocation stays null;
        // only once both are set does it count.
        model.setLatitude(52.5);
        assertFalse(model.hasLocation());
        assertNull(model.getLocation());
        model.setLongitude(13.4);
        assertTrue(model.hasLocation());
        assertEquals(13.4, model.getLocation().longitude, 0);
    }
}
