/*
 * Shows the list of premium benefits and sells one in-app item through the Checkout billing
 * library. onCreate builds the benefit list from three parallel resource arrays and wires the
 * purchase button to startPurchase. It then starts a checkout tied to this activity and loads all
 * purchases. Both the inventory callback and the purchase listener end in savePremiumState, which
 * writes a flag into this activity's private preferences. The checkout must be started before any
 * purchase flow runs, must receive onActivityResult so a flow can finish, and is stopped in
 * onDestroy.
 */
package app.qr.qrcode.qrscanner.ui.premium;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.app.App;

import com.github.nitrico.lastadapter.LastAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.mateware.snacky.Snacky;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Logger;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

public class PremiumActivity extends AppCompatActivity {

    /**
     * Holds the billing connection for this activity's lifetime: created and started in onCreate,
     * stopped in onDestroy.
     */
    private ActivityCheckout checkout;

    //start in-app purchase by opening a checkout for the current activity
    private void startPurchase(View view) {
        // Any exception from reading the preference or starting the flow becomes an error snackbar
        // and a Crashlytics log line instead of a crash.
        try {
            // The same preference that shows the discount text in onCreate picks the product id
            // here, so the offer the user sees matches the item bought: true buys
            // premium_with_discount, false or unset buys premium.
            boolean discount = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("premium_with_discount", false);
            String sku = "premium";
            if (discount) {
                sku = "premium_with_discount";
            }

            //start purchase, with the item id and the listener that will return the purchase or an error
            checkout.startPurchaseFlow(ProductTypes.IN_APP, sku,
                    null, new PurchaseListener());
        } catch (Exception e) {
            // The inner catch keeps a failure while building or showing the snackbar from escaping
            // the outer handler.
            try {
                Snackbar snackbar = Snacky.builder().setActivty(this).setText(e.getMessage()).setDuration(Snackbar.LENGTH_SHORT).error();
                snackbar.show();
                FirebaseCrashlytics.getInstance().log(e.toString());
            } catch (Exception ignored) {
            }
        }

    }

    //save the premium state of the app in the shared preferences
    private void savePremiumState() {
        // Writes to the preferences private to this activity, not the default shared preferences
        // that hold the discount flag; apply writes asynchronously.
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean("has_premium",
                true).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checkout needs this result to complete the purchase flow started in startPurchase
        // and report it to PurchaseListener.
        checkout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //create the activity's view
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up button is
        // enabled only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_premium);

        //create the benefits list
        RecyclerView premiumRecyclerView = findViewById(R.id.premium_recycler_view);
        // The list itself never scrolls vertically.
        premiumRecyclerView.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        //create the lists of titles, descriptions, and drawables, and fill the recycler view with it
        TypedArray typedArrayDrawables = getResources().obtainTypedArray(R.array.premium_drawables_list);
        TypedArray typedArrayDescription = getResources().obtainTypedArray(R.array.premium_description_list);
        TypedArray typedArrayTitles = getResources().obtainTypedArray(R.array.premium_titles_list);
        List<PremiumModel> premiumBenefits = new ArrayList<>();

        // The three arrays are read in parallel by index, so only as many rows as the shortest
        // array are built; for example 5 titles, 5 drawables and 4 descriptions give 4 rows, and
        // no index goes out of range.
        int size = Math.min(Math.min(typedArrayTitles.length(), typedArrayDrawables.length()), typedArrayDescription.length());
        for (int i = 0; i < size; i++) {
            // getResourceId falls back to 0 when an entry is not a resource reference.
            int drawable = typedArrayDrawables.getResourceId(i, 0);
            int title = typedArrayTitles.getResourceId(i, 0);
            int description = typedArrayDescription.getResourceId(i, 0);
            premiumBenefits.add(new PremiumModel(getString(title), getString(description), drawable));
        }

        //show the discount text only when the discount is available
        boolean discount = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("premium_with_discount", false);

        // GONE rather than INVISIBLE, so the hidden text takes no space in the layout.
        if (discount) {
            findViewById(R.id.discount_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.discount_text).setVisibility(View.GONE);
        }

        //recycle all the arrays
        typedArrayDrawables.recycle();
        // All reads happen in the loop above, so the arrays can be recycled here, after their last
        // use.
        typedArrayTitles.recycle();
        typedArrayDescription.recycle();

        //fill the recyclerView with the lists
        (new LastAdapter(premiumBenefits, 1)).map(PremiumModel.class,
                R.layout.premium_item).into(premiumRecyclerView);

        //assign the purchase button to call the start purchase function
        findViewById(R.id.purchase_button).setOnClickListener(this::startPurchase);

        //create the checkout objects
        Billing.setLogger(Billing.newMainThreadLogger(new CheckoutLogger()));

        // Ties the checkout to this activity and to the Billing object obtained from App.
        checkout = Checkout.forActivity(this, App.get(this).getBilling());
        // start must come before loadInventory and before any purchase flow on this checkout.
        checkout.start();

        // Loads purchases of all types; the result arrives asynchronously in InventoryCallback,
        // which can set the premium flag for an item bought earlier even if nothing is bought on
        // this visit.
        checkout.loadInventory(Inventory.Request.create().loadAllPurchases(), new InventoryCallback());

    }

    @Override
    protected void onDestroy() {
        // Stops the checkout started in onCreate so its requests no longer call back into this
        // destroyed activity.
        checkout.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts as back; true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    private class InventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            // Only the in-app product type is examined; its supported flag is false when billing
            // for that type is unavailable.
            final Inventory.Product product = products.get(ProductTypes.IN_APP);

            if (!product.supported) {
                // billing is not supported, user can't purchase anything
                return;
            }

            // if the premium item was purchased, save the premium state
            if (product.isPurchased("premium")) {
                // The flag is only ever set to true, so saving it again on each load changes
                // nothing.
                savePremiumState();
            }
        }
    }

    /**
     * Extending the empty listener means only onSuccess is overridden; errors and cancellations
     * fall to its empty handlers, leaving the screen open and no flag saved.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {

        @Override
        public void onSuccess(@Nonnull Purchase purchase) {
            // purchase succeeded, save the premium state and go back
            savePremiumState();
            // Leaves the premium screen once the flag is written.
            PremiumActivity.this.onBackPressed();
        }
    }

    //the logger for the checkout
    private static class CheckoutLogger implements Logger {

        /**
         * Only entries whose tag is exactly Checkout are kept; a throwable adds its message on a
         * new line, for example "e: Purchase failed" followed by "IllegalStateException" when that
         * throwable has no message.
         */
        private void logMessage(String level, @Nonnull String tag, @Nonnull String msg,
                                @Nullable Throwable e) {
            if (!tag.equals("Checkout")) {
                return;
            }

            StringBuilder sb = (new StringBuilder()).append(level).append(": ").append(msg);

            if (e == null) {
                return;
            }

            String exceptionMessage = e.getMessage();
            // TextUtils.isEmpty treats null and empty alike, so a throwable without a message is
            // still identified by its class name.
            sb.append("\n").append(TextUtils.isEmpty(exceptionMessage) ? e.getClass().getSimpleName() :
                    exceptionMessage);

            Log.d("PremiumActivity", "log: " + sb);
        }

        /**
         * Each of the ten Logger overrides forwards to logMessage with its one-letter level; the
         * two-argument forms pass no throwable.
         */
        @Override
        public void d(@Nonnull String tag, @Nonnull String msg) {
            logMessage("d", tag, msg, null);
        }

        @Override
        public void e(@Nonnull String tag, @Nonnull String msg) {
            logMessage("e", tag, msg, null);
        }

        @Override
        public void i(@Nonnull String tag, @Nonnull String msg) {
            logMessage("i", tag, msg, null);
        }

        @Override
        public void v(@Nonnull String tag, @Nonnull String msg) {
            logMessage("v", tag, msg, null);
        }

        @Override
        public void w(@Nonnull String tag, @Nonnull String msg) {
            logMessage("w", tag, msg, null);
        }

        @Override
        public void d(@Nonnull String tag, @Nonnull String msg, @Nonnull Throwable tr) {
            logMessage("d", tag, msg, tr);
        }

        @Override
        public void e(@Nonnull String tag, @Nonnull String msg, @Nonnull Throwable tr) {
            logMessage("e", tag, msg, tr);
        }

        @Override
        public void i(@Nonnull String tag, @Nonnull String msg, @Nonnull Throwable tr) {
            logMessage("i", tag, msg, tr);
        }

        @Override
        public void v(@Nonnull String tag, @Nonnull String msg, @Nonnull Throwable tr) {
            logMessage("v", tag, msg, tr);
        }

        @Override
        public void w(@Nonnull String tag, @Nonnull String msg, @Nonnull Throwable tr) {
            logMessage("w", tag, msg, tr);
        }
    }
}
