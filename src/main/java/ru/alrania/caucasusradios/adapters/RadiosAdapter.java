/*
 * Binds Radio items to row_radio rows in a RecyclerView. Each row gets the title and an image that
 * Glide loads from the app's asset img folder, and a tap passes the station id to the ItemSendId
 * callback. Search goes through getFilter: it builds a new list from radioListFull off the main
 * thread, then swaps it into radioList and redraws every row. Both list fields start as the same
 * list, and only radioList is ever reassigned, so filtering never changes the list it searches.
 */
package ru.alrania.caucasusradios.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.interfaces.ItemSendId;
import ru.alrania.caucasusradios.models.Radio;

/**
 * Station list: title and image per row; the filter narrows the rows by title.
 */
public class RadiosAdapter extends RecyclerView.Adapter<RadiosAdapter.ViewHolder> implements Filterable {
    private List<Radio> radioList;          // строки, которые видны сейчас
    private final List<Radio> radioListFull; // полный список для поиска
    private final Context context;
    /**
     * Set this before any row can be tapped, because the row click listener calls it directly.
     */
    private ItemSendId itemSendId;

    public RadiosAdapter(List<Radio> radioList, Context context) {
        this.radioList = radioList;
        this.radioListFull = radioList;
        this.context = context;
    }

    public void setItemSendId(ItemSendId itemSendId) {
        this.itemSendId = itemSendId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_radio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Radio radio = radioList.get(position);
        holder.rowTitle.setText(radio.getTitle());
        Glide.with(context).load(Uri.parse("file:///android_asset/img/" + radio.getImage()
                + ".png")).into(holder.rowImage);
        // The listener captures this row's Radio, so a recycled holder gets a fresh listener on
        // each bind and never reports the id of an earlier row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSendId.sendItemId(radio.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return radioList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Radio> filtered;
                if (constraint == null || constraint.toString().trim().isEmpty()) {
                    // пустой запрос - показываем всё
                    filtered = radioListFull;
                } else {
                    // The test is a lowercase substring match on the trimmed query, so "  ГАММА "
                    // becomes "гамма" and matches "Станция Гамма (HLS)".
                    String query = constraint.toString().trim().toLowerCase();
                    filtered = new ArrayList<>();
                    for (Radio radio : radioListFull) {
                        if (radio.getTitle().toLowerCase().contains(query)) {
                            filtered.add(radio);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. Replacing the list and calling notifyDataSetChanged
                // redraws every row, since no per-item diff is computed.
                radioList = (List<Radio>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView rowTitle;
        ImageView rowImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rowTitle = itemView.findViewById(R.id.rowTitle);
            rowImage = itemView.findViewById(R.id.rowImage);
        }
    }
}
