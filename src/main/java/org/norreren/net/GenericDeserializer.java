/*
 * Parses JSON into an instance of the class given at construction, using a new default Gson on
 * each call.
 */
package org.norreren.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GenericDeserializer<T> {
    Class<T> type;

    public GenericDeserializer(Class<T> type) {
        this.type = type;
    }

    public T parse(String json) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, type);
    }
}
