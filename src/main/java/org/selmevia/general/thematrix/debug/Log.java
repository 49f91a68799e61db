/*
 * Prints tagged debug lines to standard output and turns any object that is not a String into JSON
 * with Gson.
 */
package org.selmevia.general.thematrix.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Log {

    public static String toJson(Object o){
        Gson gson = new GsonBuilder().create();
        return gson.toJson(o);
    }

    public static void d(String tag, Object o){
        // Strings are printed as they are, so they do not get wrapped in JSON quotes.
        String text = o instanceof String ? (String)o : toJson(o);
        System.out.println(tag + "  :  " + text);
     }
}
