/*
 * Shows Song entries in row_song rows with the title, the size text and a formatted date. A tap on
 * the rowFG foreground view sends the song id to the ItemSendId callback. The adapter keeps the
 * list it was given and hands out that same list through getSongList. A caller that removes or
 * reorders items there must notify the adapter afterwards.
 */
package ru.alrania.caucasusradios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.interfaces.ItemSendId;
import ru.alrania.caucasusradios.models.Song;

/**
 * Recorded files: title, size and date on the row's foreground; the background holds delete_task.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {
    private final List<Song> songList;
    private final Context context;
    private ItemSendId itemSendId;
    /**
     * One formatter serves the whole adapter and is only used while binding. The pattern pads day,
     * month, hour and minute to two digits and uses a 24-hour clock.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    public SongAdapter(List<Song> songList, Context context) {
        this.songList = songList;
        this.context = context;
    }

    public void setItemSendId(ItemSendId itemSendId) {
        this.itemSendId = itemSendId;
    }

    // тот же список, что показывает адаптер
    public List<Song> getSongList() {
        return songList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_song, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Song song = songList.get(position);
        holder.songTitle.setText(song.getTitle());
        // The size is already display text in the model, so nothing is formatted here.
        holder.songSize.setText(song.getSize());
        holder.songDate.setText(dateFormat.format(song.getDate()));
        // The listener sits on the foreground view rowFG, not on the whole row, so the background
        // with its delete_task view is outside this click.
        holder.rowFG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSendId.sendItemId(song.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return songList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View rowFG;
        TextView songTitle, songSize, songDate;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rowFG = itemView.findViewById(R.id.rowFG);
            songTitle = itemView.findViewById(R.id.songTitle);
            songSize = itemView.findViewById(R.id.songSize);
            songDate = itemView.findViewById(R.id.songDate);
        }
    }
}
