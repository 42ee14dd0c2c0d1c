/*
 * Lists audio files from the device's MediaStore whose paths contain "caucasusradio", and lets the
 * user play one or swipe a row to delete it. onCreate wires the bottom navigation and a swipe
 * helper. checkUserPermissions then either loads at once or asks for storage read access and loads
 * from onRequestPermissionsResult. loadData rebuilds songList through parseAllAudio, sorts it by
 * date and installs a new SongAdapter, or shows the empty-state views when nothing matches.
 * Deleting removes the MediaStore row for the file's path and then the adapter row, and
 * pull-to-refresh reruns loadData. Tapping a song builds a SongPlayerActivity Intent from the
 * matching Song.
 */
package ru.alrania.caucasusradios.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.alrania.caucasusradios.R;
import ru.alrania.caucasusradios.SettingsActivity;
import ru.alrania.caucasusradios.adapters.SongAdapter;
import ru.alrania.caucasusradios.interfaces.ItemSendId;
import ru.alrania.caucasusradios.models.Song;
import ru.alrania.caucasusradios.swipe_utils.RecyclerSwipeHelper;

public class MySongsActivity extends AppCompatActivity implements ItemSendId {
    private RecyclerView rvList;
    private TextView txtNoData;
    private BottomNavigationView bottomNavigationView;
    private ImageView imgNoData;
    /**
     * Replaced by a new list on each parseAllAudio call, so it stays null until the first load.
     */
    private List<Song> songList;
    private SongAdapter adapter;
    private RecyclerSwipeHelper swipeHelper;
    private Intent SongPlayer;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_files);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        rvList = findViewById(R.id.rvList);
        imgNoData = findViewById(R.id.imgNoData);
        txtNoData = findViewById(R.id.txtNoData);
        mSwipeRefreshLayout = findViewById(R.id.mSwipeRefreshLayout);
        // The refresh spinner cycles through these four colors.
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Navigation is wired before loading so it works even if the permission is refused.
        changeMenu();
        // Either loads right here or defers loading to the permission callback.
        checkUserPermissions();

        // Created here but registered on the RecyclerView in onResume.
        swipeHelper = new RecyclerSwipeHelper(this, rvList);
        // Plain row taps and independent views are ignored by these empty handlers.
        swipeHelper.setClickable(new RecyclerSwipeHelper.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {

            }

            @Override
            public void onIndependentViewClicked(int independentViewID, int position) {
            }
        }).setSwipeOptionViews(R.id.delete_task)
                .setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerSwipeHelper.OnSwipeOptionsClickListener() {

                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                        if (viewID == R.id.delete_task) {
                            // position is the adapter position reported by the swipe helper for
                            // the swiped row.
                            deleteFile(songList, adapter, position);
                        }
                    }
                });
    }


    private void deleteFile(List<Song> songs, SongAdapter adapter, int position) {
        // Resolves the path to a MediaStore id with a DATA = ? query, deletes by content URI, then
        // drops the row from the adapter.
        String path = songs.get(position).getPath();
        File f = new File(path);
        // The absolute path must equal the stored DATA column exactly for the query to find the
        // row.
        final String item = f.getAbsolutePath();
        final String[] projection = new String[]{MediaStore.Audio.Media._ID};
        final String selection = MediaStore.Audio.Media.DATA + " = ?";
        final String[] selectionArgs = new String[]{item};
        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();
        // On API 29 and later, deleting media owned by another app may throw a security exception
        // rather than return: the file stays, and so does its row.
        Cursor query = contentResolver.query(uri, projection, selection, selectionArgs, null);
        // A null cursor skips both the delete and the messages, yet the row below is still removed
        // from the list.
        if (query != null) {
            if (query.moveToFirst()) {
                final long id = query.getLong(query.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                final Uri deleteUri = ContentUris.withAppendedId(uri, id);
                try {
                    contentResolver.delete(deleteUri, null, null);
                } catch (SecurityException e) {
                    // The cursor is closed here because the return skips the close below; the list
                    // row stays in place.
                    query.close();
                    Toast.makeText(MySongsActivity.this, getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
                    return;
                }
                final Snackbar snackbar = Snackbar.make(getWindow().getDecorView().getRootView(),
                        getResources().getString(R.string.file_deleted_successfully), Snackbar.LENGTH_SHORT);
                snackbar.setActionTextColor(getResources().getColor(R.color.colorWhite));
                snackbar.show();
            } else {
                // With no MediaStore row for the path the user is told the delete failed, but the
                // row is still taken off the list.
                Toast.makeText(MySongsActivity.this, getResources().getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
            }
            query.close();
        }

        // Removal goes through adapter.getSongList(), while the empty check below reads the songs
        // argument.
        adapter.getSongList().remove(position);
        adapter.notifyItemRemoved(position);
        // Rebinds every row from position onward so their bound positions match the shortened
        // list.
        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
        // When the last song is gone, the same empty-state views as loadData are shown.
        if (songs.size() == 0) {
            imgNoData.setVisibility(View.VISIBLE);
            txtNoData.setVisibility(View.VISIBLE);
            rvList.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.GONE);

        }

    }

    private void checkUserPermissions() {
        // Below API 23 storage permission is granted at install, so loading goes ahead directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 2 must match the case handled in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                // Returns without loading, so the list fills only after the user grants access.
                return;

            }
        }
        loadData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadData();
                } else {
                    Toast.makeText(MySongsActivity.this, getResources().getString(R.string.permission_denial), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the listener added by an earlier resume is removed first.
        rvList.removeOnItemTouchListener(swipeHelper);
        rvList.addOnItemTouchListener(swipeHelper);
        // Replaces any earlier refresh listener, so repeated resumes keep just one.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadData();
                        Toast.makeText(MySongsActivity.this, getResources().getString(R.string.text_list_refresh), Toast.LENGTH_SHORT).show();
                        // loadData runs synchronously on the main thread and has finished here, so
                        // the spinner can stop at once.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    private void loadData() {
        parseAllAudio();
        // parseAllAudio always leaves songList non-null, so its size is safe to read.
        if (songList.size() != 0) {
            imgNoData.setVisibility(View.GONE);
            txtNoData.setVisibility(View.GONE);
            rvList.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);

            // Song.dateComparator decides the order, and the adapter receives the sorted list.
            Collections.sort(songList, Song.dateComparator); //Сортируем по дате создания
            // A new adapter replaces the old one on every load, so a refresh re-renders everything
            // and deleteFile works on the current adapter.
            adapter = new SongAdapter(songList, MySongsActivity.this); //передем данные в адаптер
            adapter.setItemSendId(this); //интерфейс отправки ид
            rvList.setLayoutManager(new GridLayoutManager(MySongsActivity.this, 1));
            rvList.setItemAnimator(new DefaultItemAnimator());
            rvList.setAdapter(adapter);
        } else {
            // An empty result hides both the list and the refresh layout, so pull-to-refresh is
            // unavailable until loadData runs again.
            imgNoData.setVisibility(View.VISIBLE);
            txtNoData.setVisibility(View.VISIBLE);
            rvList.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.GONE);

        }

    }

    @Override
    public void sendItemId(int id) {
        SongPlayer = new Intent(this, SongPlayerActivity.class);
        // Each song with the matching MediaStore id writes extras; with no match
        // SongPlayerActivity starts with no extras.
        for (Song song : songList) {
            if (song.getId() == id) {
                SongPlayer.putExtra("id", song.getId());
                SongPlayer.putExtra("title", song.getTitle());
                SongPlayer.putExtra("path", song.getPath());
                SongPlayer.putExtra("size", song.getSize());
                // The date travels as Date.toString() text, not as a timestamp.
                SongPlayer.putExtra("createDate", song.getDate().toString());

            }
        }
        startActivity(SongPlayer);
    }


    /**
     * Sizes use integer division by 1024, which truncates: 1,572,864 bytes gives 1536 KB and so 1
     * MB, while 1,023 bytes gives 0 KB.
     */
    public static String getFileSize(File file) {
        final long originalFileSize = getFolderSize(file);
        long fileSizeInKB = originalFileSize / 1024;

        if (fileSizeInKB >= 1024) {
            return fileSizeInKB / 1024 + " MB";

        } else {
            return fileSizeInKB + " KB";
        }
    }

    /**
     * Sums file lengths recursively for a directory; for a plain file it is just File.length(),
     * which is 0 when the file is missing.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                size += getFolderSize(child);
            }
        } else {
            size = file.length();
        }
        return size;
    }

    private void parseAllAudio() {
        // Starts a fresh list on each call, so reloads never duplicate entries.
        songList = new ArrayList<>();
        ContentResolver contentResolver = getContentResolver();

        if (contentResolver != null) {
            // Null projection, selection and sort order fetch every column of every external audio
            // row, unsorted.
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null) {
                // Logs the raw row count before any filtering.
                Log.d("TAG", "find " + cursor.getCount() + " hidden folders");

            }
            // moveToFirst fails on an empty cursor, which the else branch then closes.
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    // DATA holds the file's filesystem path, and rows whose file no longer exists
                    // are skipped.
                    File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                    if (file.exists()) {
                        // The date comes from the file's last-modified time, not from MediaStore.
                        Date date = new Date(file.lastModified());
                        // Only files whose absolute path contains this substring anywhere are
                        // listed.
                        if (file.getAbsolutePath().contains("caucasusradio")) {
                            // The id is the MediaStore _ID, which sendItemId later matches
                            // against.
                            Song song = new Song(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                    getFileSize(file),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)), date);
                            songList.add(song);
                        }
                    }

                } while (cursor.moveToNext());
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void changeMenu() {
        bottomNavigationView = findViewById(R.id.bottom_nav);
        // Highlights this tab before the listener is attached, so no navigation fires.
        bottomNavigationView.setSelectedItemId(R.id.myfiles);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.myfiles:
                        return true;
                    case R.id.settings:
                        // Each tab finishes this screen before starting its target, so this screen
                        // never piles up in the back stack.
                        closeActivity();
                        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                        overridePendingTransition(0, 0);

                        return true;

                    case R.id.favorites:
                        closeActivity();
                        startActivity(new Intent(getApplicationContext(), FavoritesActivity.class));
                        overridePendingTransition(0, 0);

                        return true;

                    case R.id.about:
                        closeActivity();
                        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                        overridePendingTransition(0, 0);

                        return true;

                    case R.id.home:
                        // Home only finishes this screen, returning to whichever activity is below
                        // it in the back stack.
                        closeActivity();
                        return true;
                }
                return false;
            }
        });

    }


    private void closeActivity() {
        finish();
    }
}
