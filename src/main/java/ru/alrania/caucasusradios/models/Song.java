/*
 * Holds one recorded file (id, title, size text, path and date), set once in the constructor with
 * no setters. The static comparator sorts these records newest first.
 */
package ru.alrania.caucasusradios.models;

import java.util.Comparator;
import java.util.Date;

/**
 * A recorded file found in MediaStore.
 */
public class Song {
    private int id;
    private String title;
    private String size;
    private String path;
    private Date date;

    public Song(int id, String title, String size, String path, Date date) {
        this.id = id;
        this.title = title;
        this.size = size;
        this.path = path;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public Date getDate() {
        return date;
    }

    // новые записи первыми
    public static Comparator<Song> dateComparator = new Comparator<Song>() {
        @Override
        public int compare(Song s1, Song s2) {
            // The arguments are swapped against natural order, so a later date compares smaller
            // and comes first. Both dates must be non-null.
            return s2.getDate().compareTo(s1.getDate());
        }
    };
}
