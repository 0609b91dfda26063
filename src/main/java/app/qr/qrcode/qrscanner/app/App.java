package app.qr.qrcode.qrscanner.app;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.util.rconfig.CampaignHandler;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.solovyev.android.checkout.Billing;

/**
 * Opens the database and schedules the remote-config campaigns at start, and holds the one
 * Billing that every Checkout of the app uses.
 */
public class App extends Application {

    private Billing billing;

    public static App get(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseHolder.init(this);
        new CampaignHandler(PreferenceManager.getDefaultSharedPreferences(this),
                FirebaseRemoteConfig.getInstance(), WorkManager.getInstance(this)).handleCampaigns();
    }

    public Billing getBilling() {
        if (billing == null) {
            billing = new Billing(this, new Billing.DefaultConfiguration() {
                /**
                 * The app holds no licence key. Checkout refuses an empty one, so this text, which
                 * is no key, stands in its place: every purchase then fails verification and
                 * stays unpaid.
                 */
                @NonNull
                @Override
                public String getPublicKey() {
                    return "none";
                }
            });
        }
        return billing;
    }
}
