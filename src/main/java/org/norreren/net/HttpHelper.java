/*
 * A single static helper that returns a page as a string. Callers see only a value and never an
 * exception.
 */
package org.norreren.net;

import java.net.HttpURLConnection;
import java.net.URL;

import org.selmevia.mobile.thematrix.ExternalStorageManager;

public class HttpHelper {
    /**
     * Blocking GET that returns the body as UTF-8, or "" when the request fails or the status is
     * not 200.
     */
    public static String sendGet(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10 * 1000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                return "";
            }
            // The body is read in full before the connection is closed.
            String body = ExternalStorageManager.readStream(con.getInputStream());
            con.disconnect();
            return body;
        } catch (Exception e) {
            return "";
        }
    }
}
