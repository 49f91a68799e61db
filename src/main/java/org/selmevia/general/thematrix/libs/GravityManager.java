/*
 * Calls a forms REST API with signed query strings. Each call signs the public key, the HTTP
 * method, the path and an expiry one hour ahead with HMAC-SHA1 under the private key. It then
 * sends the request through the shared MxApiClient singleton. entries issues a GET, and submitForm
 * POSTs a JSON body. Connection exceptions are printed and turned into an onFailure call, while
 * HTTP results reach the callbacks through the client.
 */
package org.selmevia.general.thematrix.libs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.selmevia.general.thematrix.basic.MxRunnable;
import org.selmevia.general.thematrix.net.MxApiClient;

public class GravityManager {

    /**
     * Static and read at request time, so both keys must be assigned before entries or submitForm
     * is called.
     */
    public static String PUBLIC_KEY;
    public static String PRIVATE_KEY;

    /**
     * Returns the raw HMAC-SHA1 of value, Base64-encoded and then URL-encoded so it can go
     * straight into a query string; both strings become bytes through the platform default
     * charset.
     */
    public static String computeSignature(String value, String secretKey)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] keyBytes = secretKey.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

        // Get an HMAC-SHA1 Mac instance and initialize it with the HMAC-SHA1 key.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);

        // Compute the HMAC on input data bytes.
        byte[] rawHmac = mac.doFinal(value.getBytes());

        // URL-encode the Base64 form for the query string: "+", "/" and the padding "=" become
        // "%2B", "%2F" and "%3D".
        String b64 = new String(Base64.encodeBase64(rawHmac)).trim();
        b64 = URLEncoder.encode(b64, "UTF-8");

        return b64;
    }


    public static void entries(int formId, String data, MxRunnable onSuccess, MxRunnable onFailure) {
        String path = "forms/" + formId + "/entries";
        // Expiry is one hour from now in epoch milliseconds: a call at 1,000,000 ms yields
        // "4600000".
        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.HOUR, 1);
        String expires = "" + cal.getTimeInMillis();
        // The signed text joins its parts with colons, as in "pk:GET:forms/3/entries:4600000"; the
        // same path and expiry are then placed in the query so the request carries exactly what
        // was signed.
        String str = String.format("%s:%s:%s:%s",PUBLIC_KEY,"GET", path, expires);
        System.out.println(str);
        // If signing throws, the exception is printed and the request still goes out with an empty
        // signature.
        String signature = "";
        try {
            signature = computeSignature(str, PRIVATE_KEY);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        MxApiClient api = MxApiClient.getInstance();
        // This replaces the base on the shared singleton, which every other caller of
        // MxApiClient.getInstance then also uses.
        api.setApiBase("https://forms.example/gravityformsapi/");
        try {
            // Network exceptions are printed, and onFailure gets an empty map.
            api.httpGet(path + "?api_key=" + PUBLIC_KEY + "&signature=" + signature + "&expires=" + expires, null, onSuccess, onFailure, null);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Exceptions reach onFailure through its no-argument run, whereas HTTP error statuses
            // are reported by the client with a status and cookies map.
            onFailure.run();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onFailure.run();
        } catch (IOException e) {
            e.printStackTrace();
            onFailure.run();
        }

    }

    /**
     * Signs like entries but with POST and the submissions path; it sets no base URL, so it uses
     * whatever base the shared client already holds, such as the one entries sets.
     */
    public static void submitForm(int formId, String data, MxRunnable onSuccess, MxRunnable onFailure) {
        String path = "forms/" + formId + "/submissions";
        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.HOUR, 1);
        String expires = "" + cal.getTimeInMillis();
        String str = String.format("%s:%s:%s:%s",PUBLIC_KEY,"POST", path, expires);
        String signature = "";
        try {
            signature = computeSignature(str, PRIVATE_KEY);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        MxApiClient api = MxApiClient.getInstance();
        try {
          // The String overload of httpPost is chosen, so data is sent unchanged as an
          // application/json body.
          api.httpPost(path + "?api_key=" + PUBLIC_KEY + "&signature=" + signature + "&expires=" + expires, data, onSuccess, onFailure, null);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            onFailure.run();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onFailure.run();
        } catch (IOException e) {
            e.printStackTrace();
            onFailure.run();
        }

    }

}
