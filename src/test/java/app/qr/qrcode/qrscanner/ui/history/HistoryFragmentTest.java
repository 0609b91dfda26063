/*
 * Drives the history screen of the main activity end to end. It starts from an empty database and
 * checks that the empty-list snackbar sits above the bottom navigation. It then stores three codes
 * and checks their order, filtering, opening, the report menu and swipe deletion. Rows are written
 * straight to the database on an io thread and the screen is expected to pick them up by itself,
 * so each step runs the main looper and polls with waitFor instead of asserting at once. The list
 * is only ever read through the row views it has laid out.
 */
package app.qr.qrcode.qrscanner.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity;
import app.qr.qrcode.qrscanner.ui.mvp.demo.MvpActDemo;
import app.qr.qrcode.qrscanner.ui.sheet.create.CreateSpreadsheetActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Polls up to 500 times, 20 ms apart (about ten seconds), idling the main looper after each
     * sleep so results posted to it are delivered. The final assert fails the test if the
     * condition never held, instead of letting it go on with stale views.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Stores one code whose time lies age milliseconds in the past, so 0 means now and
     * TimeUnit.DAYS.toMillis(10) means ten days ago. The content fills both of the model's first
     * two string arguments. blockingGet waits for the insert on the io scheduler, so the caller
     * only continues once the row exists.
     */
    private static void save(String content, String type, long age, int favorite) {
        QRModel model = new QRModel(System.currentTimeMillis() - age, content, content, type, "QR_CODE", (String) null);
        model.setIsFavorite(favorite);
        io.reactivex.Single.fromCallable(() -> DatabaseHolder.database().qrDao().saveQRModels(model))
                .subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Idles the main looper first so pending adapter changes are laid out, then reads the content
     * text of each attached row view in screen order. The result reflects what is on screen, not
     * the adapter's data.
     */
    private static List<String> shown(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            contents.add(((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString());
        return contents;
    }

    /**
     * Opens the filter through the activity's menu item and returns the latest shown dialog, which
     * callers keep using for several changes.
     */
    private static Dialog filter(MvpActDemo activity) {
        shadowOf(activity).clickMenuItem(R.id.filter);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idles the looper after the selection so any work it posts has run before the caller reads
     * the list.
     */
    private static void select(Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fakes a left swipe. It presses 5 px inside the row's right edge at its vertical centre, then
     * makes ten moves, each a tenth of the row width further left and 100 ms apart, then releases
     * at x 0 after 1100 ms. For a 1000 px row the moves run from 895 down to -5. Idling two
     * seconds of looper time lets the swipe animation and its handling finish.
     */
    private static void swipeLeft(View row) {
        long time = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 5;
        RecyclerView list = (RecyclerView) row.getParent();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void historyListsFiltersOpensAndDeletesSavedCodes() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Granting the camera up front makes the activity open its main screens rather than the
        // first-start permission pager.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MvpActDemo activity = Robolectric.buildActivity(MvpActDemo.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_history);
        // With nothing saved, the empty list is announced in a snackbar that appears
        // asynchronously, so its text view is waited for.
        waitFor(() -> activity.<TextView>findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView empty = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.list_is_empty), empty.getText().toString());
        // The text view's grandparent is the snackbar's own view. Its bottom edge must lie at or
        // above the top of the bottom navigation, so the message is not hidden behind the bar.
        View snackbar = (View) empty.getParent().getParent();
        int[] snackbarAt = new int[2], barAt = new int[2];
        snackbar.getLocationInWindow(snackbarAt);
        activity.findViewById(R.id.bottom_navigation).getLocationInWindow(barAt);
        assertTrue(snackbar.getHeight() > 0 && snackbarAt[1] + snackbar.getHeight() <= barAt[1]);

        // The list is expected newest first: the favourite phone code saved now, the link ten days
        // old, the note forty days old.
        save("tel:+123", "TEL", 0, 1);
        save("https://example.com", "URI", TimeUnit.DAYS.toMillis(10), 0);
        save("note", "TEXT", TimeUnit.DAYS.toMillis(40), 0);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("tel:+123", "https://example.com", "note"), shown(list));

        Dialog dialog = filter(activity);
        // The note row is held before the favourite filter removes it, so that it can be tapped
        // after it has left the data.
        View note = list.getChildAt(2);
        ((CheckBox) dialog.findViewById(R.id.favorite_checkbox)).setChecked(true);
        // Tapped before the list is laid out again, the row has no position.
        note.performClick();
        // A tap on such a row must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Checking the box applies at once: only the favourite stays.
        assertEquals(Arrays.asList("tel:+123"), shown(list));
        ((CheckBox) dialog.findViewById(R.id.favorite_checkbox)).setChecked(false);
        // Date position 2 keeps the ten-day-old link and drops the forty-day-old note.
        select(dialog, R.id.date_spinner, 2);
        assertEquals(Arrays.asList("tel:+123", "https://example.com"), shown(list));
        // Reset brings all three codes back.
        dialog.findViewById(R.id.reset_button).performClick();
        assertEquals(3, shown(list).size());
        dialog = filter(activity);
        // Type position 3 is expected to leave only the TEXT note once confirmed with ok.
        select(dialog, R.id.type_spinner, 3);
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals(Arrays.asList("note"), shown(list));

        // Tapping the only row opens its detail screen.
        list.getChildAt(0).performClick();
        assertEquals(DetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The report menu item opens the spreadsheet screen.
        shadowOf(activity).clickMenuItem(R.id.create_report);
        assertEquals(CreateSpreadsheetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        swipeLeft(list.getChildAt(0));
        // Deletion is checked in the database itself, waiting until two rows remain and then
        // reading their contents in the dao's order.
        waitFor(() -> DatabaseHolder.database().qrDao().qrmodels().blockingFirst().size() == 2);
        List<String> left = new ArrayList<>();
        for (QRModel model : DatabaseHolder.database().qrDao().qrmodels().blockingFirst()) left.add(model.getContent());
        assertEquals(Arrays.asList("tel:+123", "https://example.com"), left);

        // The deleted code's type was the last one the filter offered.
        waitFor(() -> shown(list).equals(Arrays.asList("tel:+123", "https://example.com")));
        ((CheckBox) filter(activity).findViewById(R.id.favorite_checkbox)).setChecked(true);
        // The favourite filter on a fresh dialog still narrows the list to the phone code.
        assertEquals(Arrays.asList("tel:+123"), shown(list));
    }
}
