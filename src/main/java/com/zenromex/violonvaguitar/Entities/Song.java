package com.zenromex.violonvaguitar.Entities;

import java.io.Serializable;

/**
 * A song of the catalog, of the downloads or of the device. Text fields start as "" so that Gson
 * keeps them when the JSON lacks them, and callers never see null.
 */
public class Song implements Serializable {
    private String id = "";
    private String name = "";
    private String artist = "";
    private String thumbnail = "";
    private String url = "";
    /**
     * The content uri of a device song; empty for catalog and downloaded songs.
     */
    private String data = "";
    private String categoryName = "";

    public Song() {
    }

    public Song(String name, String artist, String thumbnail, String data) {
        this.name = name;
        this.artist = artist;
        this.thumbnail = thumbnail;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
