package com.solrovia.playfi.sdk.config;

import java.io.Serializable;

/**
 * The genre categories of stations, with the checksum token they were fetched under.
 */
public class CategoryResultSet implements Serializable {

    private Category2[] categories;
    private String token;

    public Category2[] getCategories() {
        return categories;
    }

    public void setCategories(Category2[] categories) {
        this.categories = categories;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
