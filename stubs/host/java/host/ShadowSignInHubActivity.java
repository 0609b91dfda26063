// Stands in for Google sign-in's screen (SignInHubActivity, which hands over to the Play services
// app): the host's one account signs in at once. Like the real screen it stores the account where
// GoogleSignIn.getLastSignedInAccount reads it and returns RESULT_OK with it.
package host;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(SignInHubActivity.class)
public class ShadowSignInHubActivity extends ShadowActivity {
    /** The Google account of this host. */
    public static final String EMAIL = "user@example.com";

    @RealObject
    private Activity activity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(EMAIL, "com.google"));
        // The library's own sign-in store (what the real screen writes after a sign-in).
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        activity.finish();
    }
}
