/*
 * Holds one station's id, title, stream URL and image name, filled from JSON. Stations order by
 * title regardless of case, so sorting a list of them gives alphabetical order.
 */
package ru.alrania.caucasusradios.models;

/**
 * One station from assets/radios.json, filled by Gson.
 */
public class Radio implements Comparable<Radio> {
    private int id;
    private String title;
    private String url;
    private String image;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    // сортировка по названию
    @Override
    public int compareTo(Radio radio) {
        return title.compareToIgnoreCase(radio.getTitle());
    }
}
