/*
 * Sends HTTP GET and POST requests with HttpURLConnection against a base URL kept on the client,
 * and delivers results to MxRunnable callbacks instead of returning them. Each request builds its
 * URL with prepareUrl, can send a Cookie header built from a map, and reads Set-Cookie headers
 * into a name-to-value map. A 200 response calls onSuccess with status, responseText and cookies;
 * any other status calls onFailure with status and cookies. Connection errors are thrown to the
 * caller instead. Multipart uploads go through MultipartUtility, and a static instance offers one
 * shared client.
 */
package org.selmevia.general.thematrix.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.selmevia.general.thematrix.basic.MxRunnable;
import org.selmevia.general.thematrix.debug.Log;

public class MxApiClient {

    /**
     * Used as the exact lookup key into getHeaderFields, and matched case-insensitively in
     * parseCookies.
     */
    static final String COOKIES_HEADER = "Set-Cookie";

    /**
     * Set lazily by getInstance; clients made with new are separate objects with their own base.
     */
    public static MxApiClient instance;

    static CookieManager cookieManager = new CookieManager();

    /**
     * Returns one shared client, so setApiBase on it changes the base for every caller of
     * getInstance.
     */
    public static MxApiClient getInstance() {
        if(instance == null){
            instance = new MxApiClient();
        }
        return instance;
    }

    private String apiBase;
    public String getApiBase() {
        return apiBase;
    }

    public void setApiBase(String apiBase) {
        this.apiBase = apiBase  + "/";
    }

    /**
     * Sent as the User-Agent header by httpGet and both httpPost variants.
     */
    String USER_AGENT = "Mozilla/5.0";

    public String password;
    public String user;

    /**
     * Plain concatenation with no slash handling; before setApiBase is called the base is null,
     * which gives "nullmodule", and new URL then rejects that as malformed.
     */
    protected String prepareUrl(String module) {
        return this.apiBase + module;
    }


    /**
     * params maps form field names to values and files maps field names to file paths, and both
     * must be non-null. Only an IOException reaches onFailure, with an empty map. Success gets
     * just the response text under responseText, with no status or cookies.
     */
    public void multiPartPost(String url, HashMap<String, String> params, HashMap<String, String> files, MxRunnable onSuccess, MxRunnable onFailure) {
        String charset = "UTF-8";
        String requestURL = prepareUrl(url);

        try {
            MultipartUtility multipart = new MultipartUtility(requestURL, charset);


            for(Map.Entry<String, String> entry : params.entrySet()){
                multipart.addFormField(entry.getKey(), entry.getValue());
            }

            for(Map.Entry<String, String> entry : files.entrySet()){
                multipart.addFilePart(entry.getKey(), new File(entry.getValue()));
            }

            String response = multipart.finish();
            HashMap<String, Object> res = new HashMap<>();
            res.put("responseText", response);



            onSuccess.run(res);
        } catch (IOException ex) {
            onFailure.run(new HashMap<String, Object>());
        }
    }

    /**
     * When data is non-empty it is encoded and appended after "?", so url should not already carry
     * a query in that case: data {q: "a b"} on "list" requests base + "list?q=a+b".
     */
    public void httpGet(String url, HashMap<String, String> data, MxRunnable onSuccess, MxRunnable onFailure, HashMap<String, String> cookies)
            throws MalformedURLException, IOException, SocketTimeoutException {
        System.out.println("http get");
        String responseText = "";
        String DATA = "";
        if(data != null) {
            DATA = urlEncodeUTF8(data);
        }
        url = prepareUrl(url) + (DATA.equals("") ? DATA : "?" + DATA);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

        // Only connecting is limited to 10 seconds; no read timeout is set here.
        con.setConnectTimeout(10*1000);
        // optional default is GET
        con.setRequestMethod("GET");

        con.setRequestProperty("User-Agent", USER_AGENT);

        if(cookies != null){
            con.setRequestProperty("Cookie", getCookiesString(cookies));
        }

        // getResponseCode sends the request and waits for the reply, so network failures surface
        // here as IOException.
        int responseCode = con.getResponseCode();

        // Null when the response carries no Set-Cookie header.
        List<String> cList = con.getHeaderFields().get(COOKIES_HEADER);

        HashMap<String, String> res = new HashMap<>();

        if (cList != null)
        {
            // A cookie with no "=" leaves c with one element, so c[1] throws; the catch then drops
            // that cookie and every one after it, while keeping those already stored.
            try {
                for (String cookie : cList) {
                    // Only the leading name=value pair is kept. It is split at its first "=", so
                    // "t=a=b" stores "a=b" and "t=" stores "".
                    String sCookie = cookie.split(";")[0];

                    String[] c = sCookie.split("=", 2);
                    Log.d("cookieTest",c[0]);
                    // When a name repeats, the value from the later header wins.
                    res.put(c[0], c[1]);

                }
            }catch(Exception e){
            }

        }

        // Only exactly 200 counts as success; other 2xx codes such as 201 go to onFailure without
        // their body being read.
        if (responseCode == HttpURLConnection.HTTP_OK) {

            HashMap<String, Object> resObject = new HashMap<String, Object>();
            resObject.put("status", responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;

            // readLine strips line breaks, so a multi-line body is returned joined into a single
            // line.
            while ((inputLine = in.readLine()) != null) {
                responseText += inputLine;
            }
            in.close();
            System.out.println(responseText);
            resObject.put("responseText", responseText);
            resObject.put("cookies", res);



            onSuccess.run(resObject);
        } else {
            // The error body is not read; onFailure sees only status and cookies.
            HashMap<String, Object> resObject = new HashMap<String, Object>();
            resObject.put("status", responseCode);
            resObject.put("cookies", res);

            onFailure.run(resObject);
        }
    }

    /**
     * Form-encodes the map into the request body. It sends a Referer set to the base URL and sets
     * no Content-Type header itself.
     */
    public void httpPost(String module, HashMap<String, Object> data, MxRunnable onSuccess, MxRunnable onFailure, HashMap<String, String> cookies)
            throws MalformedURLException, IOException, SocketTimeoutException {
        System.out.println("http post");
        String responseText = "";
        String urlString = prepareUrl(module);
        System.out.println(urlString);
        HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
        con.setRequestProperty("Referer", this.apiBase);
        con.setConnectTimeout(10*1000);
        con.setRequestMethod("POST");

        con.setRequestProperty("User-Agent", USER_AGENT);

        if(cookies != null){
            String cookiesString = getCookiesString(cookies);
            con.setRequestProperty("Cookie", cookiesString);
        }

        System.out.println("set cookies");


        // setDoOutput must be set before getOutputStream is called, which otherwise throws; it is
        // what allows a request body.
        con.setDoOutput(true);
        con.setDoInput(true);

        // form-encode the parameters; array values are sent as key[]=value pairs
        StringBuilder postData = new StringBuilder();
        for (Map.Entry param : data.entrySet()) {
              String key = urlEncodeUTF8( (String)param.getKey());
              // Only object arrays count: a String[] {"a","b"} under "tags" gives
              // tags[]=a&tags[]=b, with the brackets added after encoding so they stay literal,
              // while a List or a primitive array goes to the else branch and is sent through
              // toString.
              if(param.getValue() instanceof Object[]) {
                  Object[] values = (Object[])param.getValue();

                  key+="[]";
                  for (Object value : values){
                      String valueString = value.toString();

                      valueString = urlEncodeUTF8(valueString);

                      // The & separator goes before every pair except the first, whichever branch
                      // writes it.
                      if (postData.length() != 0) {
                          postData.append('&');
                      }
                      String s = String.format("%s=%s", key, valueString);
                      postData.append(s);

                  }
              }
              else {
                  // A null value makes toString throw here, so the request is abandoned before any
                  // body is written.
                  String valueString = param.getValue().toString();

                  if (postData.length() != 0) {
                      postData.append('&');
                  }
                  postData.append(String.format("%s=%s", key,
                          urlEncodeUTF8(valueString)));
              }

            }
            String DATA = postData.toString();

            // Getting the output stream opens the connection; the body is written and closed
            // before getResponseCode reads the reply.
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(DATA);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = con.getResponseCode();
            System.out.println("" + responseCode);

        // Cookie parsing and the result maps below follow the same rules as in httpGet.
        List<String> cList = con.getHeaderFields().get(COOKIES_HEADER);

            HashMap<String, String> res = new HashMap<>();

            if (cList != null)
            {
                try {
                    for (String cookie : cList) {
                        String sCookie = cookie.split(";")[0];

                        String[] c = sCookie.split("=", 2);
                        Log.d("cookieTest",c[0]);
                        res.put(c[0], c[1]);

                    }
                }catch(Exception e){
                }

            }

            if (responseCode == HttpURLConnection.HTTP_OK) {

            HashMap<String, Object> resObject = new HashMap<String, Object>();
            resObject.put("status", responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                responseText += inputLine;
            }
            in.close();
            System.out.println(responseText);
            resObject.put("responseText", responseText);
            resObject.put("cookies", res);
            onSuccess.run(resObject);
        } else {
            HashMap<String, Object> resObject = new HashMap<String, Object>();
            resObject.put("status", responseCode);
            resObject.put("cookies", res);

            onFailure.run(resObject);

        }
    }

    /**
     * Sends data unchanged as a UTF-8 application/json body, so callers pass JSON that is already
     * serialized; timeout, Referer, cookies and result maps match the form overload.
     */
    public void httpPost(String url, String data, MxRunnable onSuccess, MxRunnable onFailure, HashMap<String, String> cookies)
            throws MalformedURLException, IOException, SocketTimeoutException {
        System.out.println("http post");
        String responseText = "";
        String urlString = prepareUrl(url);
        System.out.println(urlString);
        HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
        con.setRequestProperty("Referer", this.apiBase);
        con.setConnectTimeout(10*1000);
        con.setRequestMethod("POST");

        con.setRequestProperty("User-Agent", USER_AGENT);

        if(cookies != null){
            String cookiesString = getCookiesString(cookies);
            con.setRequestProperty("Cookie", cookiesString);
        }

        System.out.println("set cookies");

        con.setRequestProperty("Content-Type", "application/json");


        con.setDoOutput(true);
        con.setDoInput(true);

        OutputStream os = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(data);
        writer.flush();
        writer.close();
        os.close();

        // As in the other requests, only status 200 reads the body and calls onSuccess.
        int responseCode = con.getResponseCode();
        System.out.println("" + responseCode);

        List<String> cList = con.getHeaderFields().get(COOKIES_HEADER);

        HashMap<String, String> res = new HashMap<>();

        if (cList != null)
        {
            try {
                for (String cookie : cList) {
                    String sCookie = cookie.split(";")[0];

                    String[] c = sCookie.split("=", 2);
                    Log.d("cookieTest",c[0]);
                    res.put(c[0], c[1]);

                }
            }catch(Exception e){
            }

        }

        if (responseCode == HttpURLConnection.HTTP_OK) {

            HashMap<String, Object> resObject = new HashMap<String, Object>();
            resObject.put("status", responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                responseText += inputLine;
            }
            in.close();
            System.out.println(responseText);
            resObject.put("responseText", responseText);
            resObject.put("cookies", res);
            onSuccess.run(resObject);
        } else {
            HashMap<String, Object> resObject = new HashMap<String, Object>();
            resObject.put("status", responseCode);
            resObject.put("cookies", res);

            onFailure.run(resObject);

        }
    }


    /**
     * Builds a Cookie header value of name=value pairs joined by "; ", in HashMap iteration order,
     * without encoding: {a=1, b=2} gives "a=1; b=2", and an empty map gives "".
     */
    public String getCookiesString(HashMap<String, String> cookies) {
        String cookiesString = "";
        for(Map.Entry cookie : cookies.entrySet()){
            // concatenate every cookie
            cookiesString += cookie.getKey() + "=" + cookie.getValue() + "; ";
        }
        // remove the trailing "; " separator
        cookiesString = cookiesString.length() <= 2 ? cookiesString : cookiesString.substring(0, cookiesString.length() - 2);
        return cookiesString;
    }

    /**
     * Joins entries as key=value with both sides URL-encoded: {q: "a&b"} gives "q=a%26b". A null
     * map gives "", and a null key or value throws when toString is called on it.
     */
    String urlEncodeUTF8(Map<?,?> map) {
        if(map == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?,?> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey().toString()),
                    urlEncodeUTF8(entry.getValue().toString())
            ));
        }
        return sb.toString();
    }
    /**
     * URLEncoder uses form encoding, so a space becomes "+" rather than "%20"; UTF-8 is a charset
     * every Java platform must support, so the unchecked rethrow is not expected to run.
     */
    String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Walks the raw headers by index until both key and value are null. For each Set-Cookie header
     * it only prints the secure, expires, domain and path attributes, and stores nothing.
     */
    public void parseCookies(HttpURLConnection con){
        for (int i = 0; ; i++) {
            String headerName = con.getHeaderFieldKey(i);
            String headerValue = con.getHeaderField(i);

            if (headerName == null && headerValue == null) {
                // No more headers
                break;
            }
            // "id=7; Path=/; Secure" splits into "id=7", "Path=/" and "Secure"; j starts at 1 to
            // skip the cookie's own name=value pair.
            if (COOKIES_HEADER.equalsIgnoreCase(headerName)) {
                // Parse cookie
                String[] fields = headerValue.split(";\\s*");

                // Parse each field
                for (int j = 1; j < fields.length; j++) {
                    if ("secure".equalsIgnoreCase(fields[j])) {
                        // Process the secure flag
                        System.out.println("secure=true");
                    } else if (fields[j].indexOf('=') > 0) {
                        // Reached only when "=" follows at least one character, so "=x" is
                        // ignored; a value keeps any further "=" because the split stops at two
                        // parts.
                        String[] f = fields[j].split("=", 2);
                        if ("expires".equalsIgnoreCase(f[0])) {
                            // Process the expires field
                            System.out.println("expires" + f[1]);
                        } else if ("domain".equalsIgnoreCase(f[0])) {
                            // Process the domain field
                            System.out.println("domain" + f[1]);
                        } else if ("path".equalsIgnoreCase(f[0])) {
                            // Process the path field
                            System.out.println("path" + f[1]);
                        }
                    }
                }
            }
        }
    }

    public static void LoadCookie(){
    }

}
