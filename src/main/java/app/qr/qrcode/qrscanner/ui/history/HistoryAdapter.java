/*
 * A RecyclerView adapter for the scan history that shows the icon, type, content, date and time of
 * each QRModel. The list starts empty and is replaced as a whole by setData, while removeItem,
 * getItem and indexOf let the owner edit and query rows by position. Tapping a row opens
 * DetailActivity for that item's id.
 */
package app.qr.qrcode.qrscanner.ui.history;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private List<QRModel> items;
    private final FragmentActivity activity;

    HistoryAdapter(FragmentActivity activity) {
        this.activity = activity;

        // Starting with an empty list makes getItemCount 0 until setData is called.
        this.items = new ArrayList<>();
    }

    /**
     * Only the removed row is notified, so later rows shift up with an animation; an out-of-range
     * position throws.
     */
    void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    QRModel getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns -1 when the model is absent; matching uses QRModel's equals.
     */
    int indexOf(QRModel model) {
        return items.indexOf(model);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The caller's list is kept, not copied, so removeItem later changes that same list, and it
     * must support removal.
     */
    public void setData(List<QRModel> newData) {
        items = newData;
        // Every row is rebound, with no per-item animation.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QRModel model = items.get(position);
        holder.image.setImageResource(model.getDrawable());
        holder.type.setText(model.getFormattedResultType());
        holder.content.setText(model.getDisplayedResult());
        holder.date.setText(model.getFormattedDate());
        holder.time.setText(model.getFormattedTime());
    }

    @NotNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_item, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final AppCompatImageView image;
        public final AppCompatTextView type;
        public final AppCompatTextView content;
        public final AppCompatTextView date;
        public final AppCompatTextView time;

        ViewHolder(View v) {
            super(v);

            // The holder itself handles clicks, so one listener object serves each row view.
            v.setOnClickListener(this);
            image = v.findViewById(R.id.image);
            type = v.findViewById(R.id.type);
            content = v.findViewById(R.id.content);
            date = v.findViewById(R.id.date);
            time = v.findViewById(R.id.time);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row that is animating out, or not laid out again since a data change, has no
            // position.
            if (position == RecyclerView.NO_POSITION) return;
            // The item is read from the current list at click time, so a click after setData opens
            // the new data.
            QRModel item = items.get(position);

            Intent intent = new Intent(activity, DetailActivity.class);
            // Only the id is passed under the key "id", not the model object.
            intent.putExtra("id", item.getId());
            activity.startActivity(intent);
        }

    }
}
