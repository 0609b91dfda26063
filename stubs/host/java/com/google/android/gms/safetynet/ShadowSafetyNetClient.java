// Stands in for the Safe Browsing service behind play-services-safetynet's SafetyNetClient (a
// Google server the host lacks). lookupUri answers from a local list of unsafe URLs in the file
// that the system property "safebrowsing.list.file" names, one line per URL:
// "<url> <threatType>[,<threatType>...]"; without a file no URL has threats.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {
    public static final String FILE_PROPERTY = "safebrowsing.list.file";

    @Implementation
    protected Task<Void> initSafeBrowsing() {
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> shutdownSafeBrowsing() {
        return Tasks.forResult(null);
    }

    /** Answers with the listed threats of the URL whose types are among those asked for. */
    @Implementation
    protected Task<SafetyNetApi.SafeBrowsingResponse> lookupUri(String uri, String apiKey, int... threatTypes) {
        List<SafeBrowsingThreat> threats = new ArrayList<>();
        String path = System.getProperty(FILE_PROPERTY);
        if (path != null && Files.isRegularFile(Paths.get(path))) {
            try {
                for (String line : Files.readAllLines(Paths.get(path))) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length == 2 && parts[0].equals(uri)) {
                        for (String type : parts[1].split(",")) {
                            for (int asked : threatTypes) {
                                if (asked == Integer.parseInt(type)) {
                                    threats.add(new SafeBrowsingThreat(asked));
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
        SafetyNetApi.SafeBrowsingResponse response = new SafetyNetApi.SafeBrowsingResponse();
        response.setResult(new SafetyNetApi.SafeBrowsingResult() {
            @Override
            public String getMetadata() {
                return "";
            }

            @Override
            public long getLastUpdateTimeMs() {
                return System.currentTimeMillis();
            }

            @Override
            public byte[] getState() {
                return new byte[0];
            }

            @Override
            public List<SafeBrowsingThreat> getDetectedThreats() {
                return threats;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
        return Tasks.forResult(response);
    }
}
