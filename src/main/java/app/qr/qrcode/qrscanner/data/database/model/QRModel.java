package app.qr.qrcode.qrscanner.data.database.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.qr.qrcode.qrscanner.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.client.result.ParsedResultType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@Entity
public class QRModel {
    /**
     * Zero until the row is inserted; autoGenerate lets the database pick the value.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    private final long timestamp;
    private final String content;
    private final String displayedResult;
    private final String resultType;
    private final String format;

    private String path;

    /**
     * Stored as a BLOB column; left null when the path constructor is used.
     */
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    private byte[] image;

    /**
     * Both axes default to 0.0, which hasLocation reads as no location.
     */
    private double latitude;
    private double longitude;

    /**
     * Stored as an int and stays 0 until setIsFavorite is called.
     */
    private int isFavorite;

    /**
     * Path variant: image stays null, so getImage returns null for these rows.
     */
    public QRModel(long timestamp, String content, String displayedContent, String resultType, String format, String path) {
        this.timestamp = timestamp;
        this.content = content;
        this.displayedResult = displayedContent;
        this.resultType = resultType;
        this.format = format;
        this.path = path;
    }

    /**
     * Image variant: path stays null until setPath is called.
     */
    public QRModel(long timestamp, String content, String displayedResult, String resultType, String format, byte[] image) {
        this.timestamp = timestamp;
        this.content = content;
        this.displayedResult = displayedResult;
        this.resultType = resultType;
        this.format = format;
        this.image = image;
    }

    public String getContent() {
        return content;
    }

    public String getDisplayedResult() {
        return displayedResult;
    }

    @DrawableRes
    public int getDrawable() {
        // Compares resultType with ParsedResultType names ignoring case, so "uri" and "URI" both
        // give web_icon. ISBN and PRODUCT share barcode_icon, and any unmatched type falls through
        // to qrcode_icon. resultType must be non-null.
        if (resultType.equalsIgnoreCase(ParsedResultType.GEO.name())) return R.drawable.map_marker_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.ADDRESSBOOK.name())) return R.drawable.account_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.ISBN.name())) return R.drawable.barcode_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.CALENDAR.name())) return R.drawable.calendar_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.SMS.name())) return R.drawable.message_text_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.TEXT.name())) return R.drawable.format_text_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.TEL.name())) return R.drawable.phone_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.EMAIL_ADDRESS.name())) return R.drawable.email_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.URI.name())) return R.drawable.web_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.WIFI.name())) return R.drawable.wifi_icon;
        else if (resultType.equalsIgnoreCase(ParsedResultType.PRODUCT.name())) return R.drawable.barcode_icon;

        return R.drawable.qrcode_icon;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Builds a new formatter on each call, using the default locale and time zone; day, month and
     * four-digit year are zero-padded and separated by dots.
     */
    public String getFormattedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        return formatter.format(calendar.getTime());
    }

    /**
     * Uses the default locale's medium date and time styles joined by delimiter, so a delimiter of
     * "\n" puts the time on a second line.
     */
    public String getFormattedDateTime(String delimiter) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        DateFormat dateFormat = DateFormat.getDateInstance();
        DateFormat timeFormat = DateFormat.getTimeInstance();

        return dateFormat.format(calendar.getTime()) + delimiter + timeFormat.format(calendar.getTime());
    }

    /**
     * Capitalises only the first letter and lowercases the rest: "EMAIL_ADDRESS" becomes
     * "Email_address". resultType must be non-empty, because charAt(0) throws on an empty string.
     */
    public String getFormattedResultType() {
        return Character.toUpperCase(resultType.charAt(0)) + resultType.substring(1).toLowerCase();
    }

    public String getFormattedTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // "hh" is the 1–12 hour field, and no AM/PM marker is added.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm", Locale.getDefault());

        return formatter.format(calendar.getTime());
    }

    public int getId() {
        return id;
    }

    @Nullable
    public byte[] getImage() {
        return image;
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public double getLatitude() {
        return latitude;
    }

    @Nullable
    public LatLng getLocation() {
        // Returns null, not a LatLng at 0,0, when hasLocation is false.
        return hasLocation() ? new LatLng(getLatitude(), getLongitude()) : null;
    }

    public double getLongitude() {
        return longitude;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    public String getResultType() {
        return resultType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasLocation() {
        // Both coordinates must be non-zero, so a point with exactly 0.0 latitude or longitude
        // counts as having no location.
        return latitude != 0.0d && longitude != 0.0d;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
