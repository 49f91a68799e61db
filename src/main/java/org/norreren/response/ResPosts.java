/*
 * Gson fills the private fields by their names, which match the JSON keys, so count_total stays
 * snake_case. Callers read the values only through the getters.
 */
package org.norreren.response;

import java.util.ArrayList;

/**
 * Gson-mapped page of a category listing: the posts of the page and the paging counts. Fields
 * absent from the response keep their defaults.
 */
public class ResPosts {
    private int count_total;
    private int pages;
    private ArrayList<Post> posts;

    public int getCountTotal() {
        return count_total;
    }

    public int getPages() {
        return pages;
    }

    /**
     * Returns null, not an empty list, when the response had no posts key.
     */
    public ArrayList<Post> getPosts() {
        return posts;
    }

    public static class Post {
        private int id;
        private String title;

        public int getId() {
            return id;
        }

        /**
         * Null when the post in the response has no title.
         */
        public String getTitle() {
            return title;
        }
    }
}
