/*
 * Reads a whole stream into one string and returns it. On IOException it returns whatever was read
 * before the error.
 */
package org.norreren.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextReader {
    public static String readText(InputStream in_s){
        String result = "";
        InputStreamReader isr = new InputStreamReader(in_s);
        BufferedReader rd = new BufferedReader(isr);
        String line = null;
        try {
            while ((line = rd.readLine()) != null) {
                // readLine strips line terminators and nothing is added back, so "a\nb" becomes
                // "ab".
                result += line;
            }
        } catch (IOException e) {

            e.printStackTrace();
        }

        return result;
    }
}
