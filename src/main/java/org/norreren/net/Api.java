/*
 * Fetches a category's posts from the fixed host as JSON, newest first by id, and maps them onto
 * ResPosts with GenericDeserializer.
 */
package org.norreren.net;

import org.norreren.response.ResPosts;

public class Api {
    public static final String HOST = "https://api.example";

    public static ResPosts getPostsByCat(String cat) {
        String url = HOST + "/category/" + cat + "?json=1&order=DESC&order_by=id";
        String json = HttpHelper.sendGet(url);
        ResPosts posts = null;
        // An empty response yields null without parsing.
        if (!json.equals("")) {
            posts = new GenericDeserializer<>(ResPosts.class).parse(json);
        }

        return posts;
    }

    public static ResPosts getPostsByCat(String cat, int count, int page) {
        // For example, cat "news", count 10 and page 2 give
        // "/category/news?json=1&count=10&page=2&order=DESC&order_by=id".
        String url = HOST + "/category/" + cat + "?json=1&count="+ count +"&page=" + page + "&order=DESC&order_by=id";
        String json = HttpHelper.sendGet(url);

        return new GenericDeserializer<>(ResPosts.class).parse(json);
    }
}
