/*
 * Appends a suffix to a string only when the string does not already end with it, and converts
 * strings to and from Base64 text.
 */
package org.selmevia.general.thematrix.basic;

import org.apache.commons.codec.binary.Base64;

public class MxStringUtils {

    public static String appendIfNot(String text, String suffix){
        return appendIfNot(text, suffix, false);
    }

    /**
     * Any exception in either block is swallowed; a null text is returned as null, and a failed
     * trim leaves later values untrimmed.
     */
    public static String appendIfNot(String text, String suffix, boolean getRidOfSpace){
        if(getRidOfSpace){
            try{
                text = text.trim();
                suffix = suffix.trim();
            }catch(Exception e){

            }
        }
        try{

            // A text shorter than the suffix cannot end with it, and this also keeps substring
            // below from getting a negative index: "ab" with ".txt" gives "ab.txt".
            if(text.length() < suffix.length()){
                return text + suffix;
            }
            System.out.println("here ");
            System.out.println(text.length() - suffix.length());
            System.out.println(suffix.length());


            // Compares the last suffix.length() characters: "file.txt" with ".txt" stays as is,
            // and "file" becomes "file.txt".
            if(!text.substring(text.length() - suffix.length()).equals(suffix)){
                return text + suffix;
            }
        }
        catch(Exception e){
        }
        return text;
    }

    public static String encrypt(String data){
        // Both methods use the platform default charset for the byte conversions; decrypt reverses
        // encrypt.
        return new String(Base64.encodeBase64(data.getBytes()));
    }

    public static String decrypt(String data) {
        return new String(Base64.decodeBase64(data.getBytes()));
    }

}
