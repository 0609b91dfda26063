/*
 * A RecyclerView adapter that lists store names, each with a cart icon. Tapping a row opens a
 * chooser to view that store's search results for the query given at construction. The names,
 * context and query are fixed for the adapter's life.
 */
package app.qr.qrcode.qrscanner.ui.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.qr.qrcode.qrscanner.R;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {

    private List<String> storeNames;
    private Context context;
    private String query;

    /**
     * The list is kept by reference, so later changes to it show up after the next notify or
     * rebind.
     */
    SearchAdapter(List<String> storeNames, Context context, String query) {
        this.storeNames = storeNames;
        this.context = context;
        this.query = query;
    }

    @Override
    public int getItemCount() {
        return storeNames.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        holder.image.setImageResource(R.drawable.cart);
        // The row text is also the key that openSearchInStore compares to pick a store, so the
        // displayed names and the lookup share one source.
        holder.text.setText(storeNames.get(position));
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_on_store_item, parent, false);
        return new SearchViewHolder(view);
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatImageView image;
        public final AppCompatTextView text;


        SearchViewHolder(View v) {
            super(v);

            // The listener reads the adapter position at click time, so a holder reused for
            // another row still opens the right store.
            v.setOnClickListener(this::openSearchInStore);
            image = v.findViewById(R.id.icon_search_on_store);
            text = v.findViewById(R.id.text_search_on_store);
        }

        private void openSearchInStore(View v) {
            // The store is chosen by comparing the row text with localized string resources, so
            // storeNames must hold exactly those strings. Any other label gives an empty URI. Some
            // URLs insert the query twice.
            String uri =
                    storeNames.get(getAdapterPosition()).equals(context.getString(R.string.ebay)) ?
                            "https://www.ebay.com/sch/i.html?_nkw=" + query :
                            storeNames.get(getAdapterPosition()).equals(context.getString(R.string.amazon)) ?
                                    "https://www.amazon.com/" + query +
                                            "/s?ie=UTF8&page=1&rh=i%3Aaps%2Ck%3A" + query :
                                    storeNames.get(getAdapterPosition()).equals(context.getString(R.string.walmart)) ?
                                            "https://www.walmart.com/search/?query=" + query +
                                                    "&u1=&" +
                                                    "oid=223073.1&wmlspartner=YOUR_PARTNER_ID&sourceid=YOUR_SOURCE_ID&" +
                                                    "affillinktype=10&veh=aff" :
                                            storeNames.get(getAdapterPosition()).equals(context.getString(R.string.aliexpress)) ?
                                                    "https://www.aliexpress.com/af/" + query + ".html?d=y&origin=n&blanktest=0" +
                                                            "&jump=afs&SearchText=" + query +
                                                            "&initiative_id=SB_20180412231443&isViewCP=y&catId=0" :
                                                    "";

            // A chooser is shown on every tap, even when a default handler for the link exists.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            context.startActivity(Intent.createChooser(intent,
                    context.getString(R.string.choose_application)));
        }
    }
}
