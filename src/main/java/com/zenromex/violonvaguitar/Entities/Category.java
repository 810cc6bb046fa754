package com.zenromex.violonvaguitar.Entities;

import java.io.Serializable;

/**
 * A category of the catalog. The downloads tile holds its drawable's id, in decimal, as thumbnail.
 */
public class Category implements Serializable {
    private String id = "";
    private String name = "";
    private String thumbnail = "";

    public Category() {
    }

    public Category(String id, String name, String thumbnail) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
