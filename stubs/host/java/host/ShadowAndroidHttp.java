// Stands in for the host's network route to the Google Sheets server: the transport that
// AndroidHttp gives sends every request to the address in the system property "sheets.server"
// (the SheetsServer replacement on loopback), so no run calls a Google host.
package host;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidHttp.class)
public class ShadowAndroidHttp {

    @Implementation
    public static HttpTransport newCompatibleTransport() {
        return new NetHttpTransport.Builder()
                .setConnectionFactory(url -> (HttpURLConnection)
                        new URL(System.getProperty("sheets.server") + url.getFile()).openConnection())
                .build();
    }
}
