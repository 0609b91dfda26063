/*
 * Shows the saved scan history as a list, deletes a row when it is swiped left, and filters the
 * list through a dialog with a favorites checkbox and type and date spinners. Each resume reloads
 * every model from the database into models and the adapter. applyFilters rebuilds the adapter's
 * data from models using favoriteOnly, selectedTypeIndex and selectedDateIndex, which the dialog's
 * controls set. The ready flags make each spinner skip its first selection callback after the
 * dialog is built, and the dismiss listener clears them so the next dialog skips again. The
 * options menu is offered only while the loaded list is non-empty.
 */
package app.qr.qrcode.qrscanner.ui.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.sheet.create.CreateSpreadsheetActivity;
import app.qr.qrcode.qrscanner.util.DateUtil;
import app.qr.qrcode.qrscanner.util.UIUtil;

import com.google.android.material.snackbar.Snackbar;

import de.mateware.snacky.Snacky;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class HistoryFragment extends Fragment {

    private HistoryAdapter adapter;
    /**
     * Full unfiltered list from the last database load; applyFilters and buildFilterView read it,
     * and clearFilters shows it again.
     */
    private List<QRModel> models;
    /**
     * favoriteOnly keeps only models whose favorite flag is nonzero; each ready flag stays false
     * until its spinner's setup callback has been skipped; listEmpty records whether the last
     * filtering left no rows.
     */
    private boolean favoriteOnly, typeSpinnerReady = false, dateSpinnerReady = false, listEmpty;
    /**
     * Indices into typeOptions and dateOptions, where 0 is the hint entry and means that filter is
     * off.
     */
    private int selectedTypeIndex = 0, selectedDateIndex = 0;
    private List<String> dateOptions;
    /**
     * Rebuilt from models each time the filter dialog opens.
     */
    private ArrayList<String> typeOptions;
    /**
     * The dialog last shown, kept so its buttons can close it.
     */
    private Dialog dialog;
    private Snackbar emptyListSnackbar;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        adapter = new HistoryAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Left swipes only and no drag flags, so onMove is never asked to reorder rows.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, int direction) {
                // The database delete runs on the io scheduler, and the row is removed from the
                // adapter only after it completes. The row's model is taken now: a reload of the
                // list can arrive before that and bind the holder to another row.
                QRModel model = adapter.getItem(viewHolder.getAdapterPosition());
                Completable.fromAction(() -> deleteModel(model))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> removeFromAdapter(model));
            }

            // Paints a red strip behind the uncovered part of the row, then the delete icon
            // centred vertically, and lets the base class move the row itself.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                int itemTop = itemView.getTop();
                int iconMargin;
                int itemRight = itemView.getRight();
                int itemHeight = itemView.getBottom() - itemTop;

                ColorDrawable colorDrawableBackground = new ColorDrawable();
                colorDrawableBackground.setColor(Color.parseColor("#f44336"));
                // dX is negative for a left swipe, so the strip runs from itemRight + dX to
                // itemRight; for example itemRight 1080 and dX -200 give a strip from 880 to 1080.
                colorDrawableBackground.setBounds((int) dX + itemRight, itemTop, itemRight, itemView.getBottom());
                colorDrawableBackground.draw(c);

                Drawable deleteIcon = ContextCompat.getDrawable(getActivity(), R.drawable.delete_icon);
                int intrinsicHeight = deleteIcon.getIntrinsicHeight();

                int intrinsicWidth = deleteIcon.getIntrinsicWidth();

                int top = itemTop + (itemHeight - intrinsicHeight) / 2;
                int bottom = top + intrinsicHeight;

                // The icon sits as far from the right edge as from the top, since its right margin
                // equals its vertical inset.
                iconMargin = (itemHeight - intrinsicHeight) / 2;
                int rightMargin;

                int right;
                // Until the swiped edge passes the icon's right margin, the delete icon is not
                // drawn.
                if ((right = itemRight + (int) dX) > (rightMargin = itemRight - iconMargin))
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                else {
                    // left is the icon's left edge; while the swiped edge lies between left and
                    // rightMargin, alpha is 255 - (right - left) * 255 / intrinsicWidth, e.g.
                    // width 48, rightMargin 1000 and right 976 give left 952 and alpha 255 - 127 =
                    // 128; once right reaches left, no alpha is set here.
                    int left = rightMargin - intrinsicWidth;
                    // Fade the icon in while the swipe uncovers it
                    if (left < right)
                        deleteIcon.setAlpha(255 - (right - left) * 255 / (rightMargin - left));
                    deleteIcon.setBounds(left, top, rightMargin, bottom);
                    deleteIcon.draw(c);
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

        };

        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

        // Entry 0 is the hint; each other entry is passed as-is to DateUtil.isPresent as the
        // period to test, and the list is built once per view, unlike typeOptions.
        dateOptions = Arrays.asList(getString(R.string.choose_date), getString(R.string.day), getString(R.string.month), getString(R.string.year));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The report item opens CreateSpreadsheetActivity; the filter item builds a new dialog
        // each time, so its type list reflects the current models.
        switch (item.getItemId()) {

            case R.id.create_report: {
                startActivity(new Intent(getActivity(), CreateSpreadsheetActivity.class));
                break;
            }

            case R.id.filter: {

                dialog = new Dialog(getContext());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(buildFilterView(), UIUtil.getConstraintLayoutDialogLayoutParams(getActivity().getWindowManager(), false));
                dialog.show();

                // Clearing the ready flags on dismissal lets the next dialog's spinners again skip
                // their setup callback.
                dialog.setOnDismissListener(di -> resetSpinnerFlags(di));

            }
            break;
        }

        // Both handled and unhandled items return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing once detached from the activity; the bottom margin equals the bottom navigation
     * view's height so the warning appears above it, and the stored reference lets onPause dismiss
     * it.
     */
    private void showEmptySnackbar() {
        Activity activity;
        if ((activity = getActivity()) != null) {
            emptyListSnackbar = Snacky.builder()
                    .setActivty(activity)
                    .setText(R.string.list_is_empty)
                    .setDuration(Snackbar.LENGTH_SHORT)
                    .warning();
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) emptyListSnackbar.getView().getLayoutParams();
            params.setMargins(0, 0, 0, activity.findViewById(R.id.bottom_navigation).getHeight());
            emptyListSnackbar.getView().setLayoutParams(params);
            emptyListSnackbar.show();
        }
    }

    /**
     * Does nothing if no dialog has been shown or it is already closed.
     */
    private void dismissFilterDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * A model is kept only when all three tests pass: a nonzero favorite flag if favoriteOnly is
     * set, a formatted type equal to the chosen type entry if the type index is not 0, and
     * DateUtil.isPresent true for its timestamp and the chosen date entry if the date index is not
     * 0. For example, favoriteOnly true with both indices 0 keeps just the favorites. It reads
     * models, so a load must have finished first.
     */
    private void applyFilters() {
        if (adapter != null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                List<QRModel> list = new LinkedList<>();
                for (QRModel model : models) {
                    int favoriteFlag = 1;
                    int typeFlag;
                    int dateFlag;
                    if (favoriteOnly && model.getIsFavorite() == 0) favoriteFlag = 0;
                    if (selectedTypeIndex != 0 && !TextUtils.isEmpty(typeOptions.get(selectedTypeIndex)) && !model.getFormattedResultType().equals(typeOptions.get(selectedTypeIndex))) {
                        typeFlag = 0;
                    } else typeFlag = 1;
                    if (selectedDateIndex != 0 && !TextUtils.isEmpty(dateOptions.get(selectedDateIndex))) {
                        if (DateUtil.isPresent(model.getTimestamp(), dateOptions.get(selectedDateIndex), getActivity()))
                            dateFlag = 1;
                        else dateFlag = 0;
                    } else dateFlag = 1;

                    if (typeFlag == 1 && dateFlag == 1 && favoriteFlag == 1)
                        list.add(model);
                }

                // confirmFilters reads this to drop a filter set that matched nothing.
                listEmpty = list.isEmpty();

                // Only the adapter gets the filtered list; models keeps every row.
                adapter.setData(list);

            }
        }
    }

    @NonNull
    private View buildFilterView() {
        // Entry 0 is the hint; contains keeps each formatted type once, in the order models holds
        // them.
        typeOptions = new ArrayList<>();
        typeOptions.add("Select type");
        for (QRModel model : models) {
            if (!typeOptions.contains(model.getFormattedResultType()))
                typeOptions.add(model.getFormattedResultType());
        }
        // A type whose last code was deleted since it was selected is gone from the rebuilt list.
        if (selectedTypeIndex >= typeOptions.size()) selectedTypeIndex = 0;

        // The content view is passed only for layout parameters and the view is not attached,
        // since setContentView hands it to the dialog.
        View view = getLayoutInflater().inflate(R.layout.filter_dialog_layout, getActivity().getWindow().getDecorView().findViewById(android.R.id.content), false);
        view.findViewById(R.id.reset_button).setOnClickListener(view1 -> resetFilters(view1));
        view.findViewById(R.id.ok_button).setOnClickListener(view1 -> confirmFilters(view1));

        AppCompatCheckBox cb = view.findViewById(R.id.favorite_checkbox);
        cb.setChecked(favoriteOnly);
        cb.setOnCheckedChangeListener((button, isChecked) -> onFavoriteChecked(button, isChecked));

        AppCompatSpinner typeSpinner = view.findViewById(R.id.type_spinner);
        AppCompatSpinner dateSpinner = view.findViewById(R.id.date_spinner);

        // These adapters gray out entry 0 and keep it from being picked in the dropdown.
        ArrayAdapter<String> typeAdapter = new PlaceholderArrayAdapter(getContext(), typeOptions);
        ArrayAdapter<String> dateAdapter = new PlaceholderArrayAdapter(getContext(), dateOptions);

        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner.setAdapter(typeAdapter);
        dateSpinner.setAdapter(dateAdapter);

        // Index 0 is already each spinner's default, so only other saved choices are restored.
        if (selectedTypeIndex != 0) typeSpinner.setSelection(selectedTypeIndex);
        if (selectedDateIndex != 0) dateSpinner.setSelection(selectedDateIndex);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignore the first callback fired when the spinner is set up
                if (!typeSpinnerReady) {
                    typeSpinnerReady = true;
                    return;
                }

                // The choice is stored on the fragment so it survives the dialog, and the list is
                // refiltered at once rather than on OK.
                HistoryFragment.this.selectedTypeIndex = position;
                applyFilters();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignore the first callback fired when the spinner is set up
                if (!dateSpinnerReady) {
                    dateSpinnerReady = true;
                    return;
                }

                // Same as the type spinner: store the choice, then refilter straight away.
                HistoryFragment.this.selectedDateIndex = position;
                applyFilters();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    /**
     * Reset button: closes the dialog and shows the full list with both spinner indices back at 0.
     */
    private void resetFilters(View view) {
        dismissFilterDialog();

        clearFilters();
    }

    /**
     * OK button: the filtered list stays shown unless the last filtering left it empty, in which
     * case it is reset as the Reset button would.
     */
    private void confirmFilters(View view) {
        dismissFilterDialog();

        if (listEmpty) clearFilters();
    }

    /**
     * The checkbox refilters as soon as it changes, without waiting for OK.
     */
    private void onFavoriteChecked(CompoundButton button, boolean isChecked) {
        favoriteOnly = isChecked;
        applyFilters();
    }

    /**
     * Shows the full unfiltered list, so filter choices still held in the fields are not applied
     * again until a control changes. An empty result shows the empty warning and hides the options
     * menu, so filter and report can't be opened; a non-empty one brings the menu back.
     */
    private void onModelsLoaded(List<QRModel> list) throws Exception {
        models = list;
        adapter.setData(list);

        if (models.isEmpty()) {
            showEmptySnackbar();

            if (emptyListSnackbar != null) {
                emptyListSnackbar.show();
                emptyListSnackbar = null;
            }
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    private void resetSpinnerFlags(DialogInterface di) {
        dateSpinnerReady = false;
        typeSpinnerReady = false;
    }

    /**
     * Subscribes to the DAO's qrmodels stream and hands each emitted list to onModelsLoaded on the
     * main thread; onResume calls it every time the screen returns.
     */
    private void loadModels() {
        DatabaseHolder.database().qrDao().qrmodels().observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> onModelsLoaded(list));
    }

    /**
     * favoriteOnly is left unchanged, so the checkbox keeps its state in the next dialog even
     * though the list shown is unfiltered.
     */
    private void clearFilters() {
        if (adapter != null) adapter.setData(models);
        selectedTypeIndex = selectedDateIndex = 0;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The empty-list warning is dismissed when leaving the screen.
        if (emptyListSnackbar != null && emptyListSnackbar.isShown()) emptyListSnackbar.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadModels();
    }

    /**
     * Runs on the io scheduler. The model is the one the adapter showed in the swiped row, which
     * differs from models' row at that position while a filter is applied.
     */
    private void deleteModel(QRModel model) throws Exception {
        DatabaseHolder.database().qrDao().delete(model);
    }

    private void removeFromAdapter(QRModel model) throws Exception {
        // A reload of the list that arrived first has left the row out already.
        int position = adapter.indexOf(model);
        if (position != -1) adapter.removeItem(position);
    }

}
