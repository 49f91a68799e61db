/*
 * Plain holder for a list of ResPosts under the field name posts, which Gson can fill by
 * reflection.
 */
package org.norreren.net;

import java.util.ArrayList;

import org.norreren.response.ResPosts;

public class ApiResponse {
    private ArrayList<ResPosts> posts;

    public ArrayList<ResPosts> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<ResPosts> posts) {
        this.posts = posts;
    }
}
