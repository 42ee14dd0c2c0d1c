/*
 * Serves an in-memory SQLite audio table under the "media" authority, where each row points at a
 * real file in the public Music directory. add writes the file, sets its modified time and inserts
 * a row whose title is the file name and whose _data is the absolute path. query hands its
 * arguments straight to SQLite. delete finds the row by the id at the end of the URI and refuses
 * with a SecurityException when the path contains "other-app"; otherwise it removes the file and
 * then the row. The table exists only after onCreate runs, which register arranges.
 */
package ru.alrania.caucasusradios.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's MediaStore audio table (_id, title, _data) over real files; a delete removes the file
 * too, but for a file another app owns (named other-app*), which Android 10+ refuses to delete.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * With a null path the database lives only in memory, so rows are lost with this provider
     * instance.
     */
    final SQLiteDatabase db = SQLiteDatabase.create(null);

    static TestMediaStore register() {
        // setupContentProvider creates the provider and runs onCreate, which creates the table
        // that add, query and delete rely on.
        return Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    File add(String path, byte[] data, long modified) throws IOException {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), path);
        // Creates any subfolders in path first, e.g. "a/b.mp3" makes Music/a.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        // Runs after the write, because writing the file would reset its modified time.
        f.setLastModified(modified);
        // _id comes from INTEGER PRIMARY KEY; title is only the last name, e.g. "b.mp3" for
        // "a/b.mp3".
        db.execSQL("INSERT INTO audio (title, _data) VALUES (?, ?)", new Object[]{f.getName(), f.getAbsolutePath()});
        return f;
    }

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("audio", projection, selection, args, null, null, order);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The selection and args passed in are ignored; for ".../media/7" the id is "7".
        String[] id = {uri.getLastPathSegment()};
        try (Cursor c = query(uri, new String[]{"_data"}, "_id = ?", id, null)) {
            // Runs before anything is removed, so a refused delete keeps both the file and the
            // row.
            if (c.moveToFirst() && c.getString(0).contains("other-app")) throw new SecurityException("not the owner");
            if (c.moveToFirst()) new File(c.getString(0)).delete();
        }
        // Returns 1 when the row existed, else 0, in which case no file was touched.
        return db.delete("audio", "_id = ?", id);
    }

    // not called by the app
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
