/*
 * Sends HTTP requests to paths joined onto a shared base URL: GET with a query string,
 * form-encoded POST, JSON POST, and multipart uploads through MultipartUtility. Each GET and POST
 * builds the URL with prepareUrl, sends the User-Agent and a Cookie header built by
 * getCookiesString from the caller's map, then parses Set-Cookie response headers into a
 * name-to-value map. Results go back in a HashMap under "status", "responseText" and "cookies"
 * through MxRunnable callbacks that run on the calling thread before the method returns. Network
 * and protocol errors go to the shared onIOException runnable instead. The sync multipart variants
 * return the map and throw IOException instead of taking callbacks.
 */
package org.selmevia.mobile.thematrix.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.selmevia.general.thematrix.basic.MxRunnable;
import org.selmevia.general.thematrix.net.MultipartUtility;

public class MxApiClient
{
    /**
     * Name of the response header whose values become the "cookies" map; parseCookies matches it
     * ignoring case, while the request methods look it up by this exact key.
     */
    static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Shared instance, null until the two-argument getInstance creates it or a caller assigns it
     * directly.
     */
    public static MxApiClient instance = null;
    public String user;
    public String password;
    static CookieManager cookieManager = new CookieManager();

    /**
     * Sent as the User-Agent request header on every GET and POST.
     */
    String USER_AGENT = "Mozilla/5.0";
    /**
     * Prefix joined to every request path by prepareUrl; the POST methods also send it as the
     * Referer header.
     */
    private String apiBase;

    // can be initialized and used from any core class
    public MxApiClient(String apiBase, Runnable onIOException){
        // Stores the base as given; unlike setApiBase, no trailing "/" is added.
        this.apiBase = apiBase;
        this.onIOException = onIOException;
    }

    /**
     * Returns null until the two-argument overload or a direct assignment has set the shared
     * instance.
     */
    public static MxApiClient getInstance()
    {
        return instance;
    }

    /**
     * Creates the instance only on the first call; later calls ignore their arguments, so the base
     * and handler of the first call stay until setApiBase or a direct assignment changes them.
     */
    public static MxApiClient getInstance(String apiBase, Runnable onIOException)
    {
        if(instance == null)
        {
            instance = new MxApiClient(apiBase, onIOException);
        }
        return instance;
    }

    public String getApiBase()
    {
        return apiBase;
    }

    public void setApiBase(String apiBase)
    {
        this.apiBase = apiBase + "/";
    }

    /**
     * Makes the path start with "/": "items" becomes "/items", "/items" is kept, and "" stays
     * empty so the bare base is returned; a null path throws NullPointerException.
     */
    protected String prepareUrl(String url)
    {
        if(url.length() > 0 && !url.substring(0,1).equals("/"))
        {
            url = "/" + url;
        }
        return apiBase + url;
    }

    /**
     * Keys of params are form field names; keys of files are part names and values are file paths.
     * Only IOException reaches onFailure, with an empty map; the success map holds just
     * "responseText", with no status or cookies. Null maps throw.
     */
    public void multiPartPost(String url, HashMap<String, String> params, HashMap<String, String> files,
                              MxRunnable onSuccess, MxRunnable onFailure)
    {
        HashMap<String, Object> response;
        String httpsURL = prepareUrl(url);
        MultipartUtility multipart = null;
        String charset = "UTF-8";
        try
        {
            multipart = new MultipartUtility(httpsURL, charset);
            // HashMap iteration order is unspecified, so the order of fields and parts in the body
            // is not the order of insertion.
            for(Map.Entry<String, String> entry : params.entrySet())
            {
                multipart.addFormField(entry.getKey(), entry.getValue());
            }
            for(Map.Entry<String, String> entry : files.entrySet())
            {
                multipart.addFilePart(entry.getKey(), new File(entry.getValue()));
            }
            // Whatever finish returns is passed on unchanged as the response text.
            String responseString = multipart.finish();
            response = new HashMap<String, Object>();
            response.put("responseText", responseString);
            onSuccess.run(response);
        }
        catch(IOException ex)
        {
            response = new HashMap<String, Object>();
            onFailure.run(response);
        }
    }
    /**
     * Each stream is copied to a temp file and sent as a part named "gformattachment[0]",
     * "gformattachment[1]" and so on; the index follows HashMap iteration order, so the map key
     * only shapes the temp file name, not which index a stream gets.
     */
    public HashMap<String, Object> multiPartPostSyncStream(String url, HashMap<String, String> params, HashMap<String, InputStream> files)
            throws IOException
    {
        HashMap<String, Object> response;
        String httpsURL = prepareUrl(url);
        response = new HashMap<String, Object>();
        MultipartUtility multipart = null;
        String charset = "UTF-8";
        multipart = new MultipartUtility(httpsURL, charset);
        for(Map.Entry<String, String> entry : params.entrySet())
        {
            multipart.addFormField(entry.getKey(), entry.getValue());
        }

        // A failure here, such as a key shorter than three characters before its extension or a
        // stream that cannot be read, is thrown as an IOException, and nothing is sent.
        try
        {
            int i = 0;
            for(Map.Entry<String, InputStream> entry : files.entrySet())
            {
                // The prefix is the key without its extension, so "photo.png" gives "photo" and
                // ".png". File.createTempFile rejects prefixes shorter than three characters.
                File f = File.createTempFile(FilenameUtils.removeExtension(entry.getKey()), "." + FilenameUtils.getExtension(entry.getKey()));
                // The temp file is removed only when the JVM exits, not after the upload, so files
                // pile up in the temp directory while the process lives.
                f.deleteOnExit();
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                // Reads the stream to its end; nothing here closes it, so closing it stays with
                // the caller.
                IOUtils.copy(entry.getValue(), fileOutputStream);
                // Closing before addFilePart makes sure every copied byte is on disk before the
                // part reads the file.
                fileOutputStream.close();
                multipart.addFilePart("gformattachment[" + i + "]", f);
                i++;
            }
        }
        catch (Exception ex){
            // Runtime exceptions are wrapped too, so callers only have to catch IOException.
            throw new IOException(ex);
        }
        String responseString = multipart.finish();
        response.put("responseText", responseString);
        return response;
    }
    /**
     * Same as multiPartPostSyncStream, except that file values are paths on disk and the map keys
     * are used directly as part names.
     */
    public HashMap<String, Object> multiPartPostSync(String url, HashMap<String, String> params, HashMap<String, String> files)
            throws IOException
    {
        HashMap<String, Object> response;
        String httpsURL = prepareUrl(url);
        response = new HashMap<String, Object>();
        MultipartUtility multipart = null;
        String charset = "UTF-8";
        multipart = new MultipartUtility(httpsURL, charset);
        for(Map.Entry<String, String> entry : params.entrySet())
        {
            multipart.addFormField(entry.getKey(), entry.getValue());
        }

        // A failure while adding a file, such as a missing one, is thrown as an IOException, and
        // nothing is sent.
        try
        {
            for(Map.Entry<String, String> entry : files.entrySet())
            {
                multipart.addFilePart(entry.getKey(), new File(entry.getValue()));
            }
        }
        catch (Exception ex){
            throw new IOException(ex);
        }
        String responseString = multipart.finish();
        response.put("responseText", responseString);
        return response;
    }

    //The runnable to execute if there were problems
    //connecting to the server; there is no response
    //text to send back in this case.
    public Runnable onIOException;
    /**
     * Outcomes: a status of 300 or more calls onFailure with "status" and "cookies"; a lower
     * status calls onSuccess with "status", "responseText" and "cookies". A malformed URL calls
     * the no-argument onFailure.run, and ProtocolException or IOException calls onIOException.
     */
    public void httpGet(final String url, HashMap<String, String> params, final MxRunnable onSuccess,
                        final MxRunnable onFailure, HashMap<String, String> cookies)
    {
        HashMap<String, Object> response;
        System.out.println("http get");
        String output = "";
        String encodedParams = "";
        if(params != null){
            // Keys go in as they are and values are URL-encoded, so {"q": "a b"} becomes "q=a+b".
            encodedParams = this.urlEncodeUTF8(params);
        }
        String fullUrl = this.prepareUrl(url);
        // Picks the joiner for the query: "/search?x=1" with {"q": "a b"} gives
        // "/search?x=1&q=a+b", while "/search" gives "/search?q=a+b". Empty encoded params leave
        // the URL unchanged.
        String delim = fullUrl.contains("?") ? "&" : "?";
        fullUrl = fullUrl + (!encodedParams.equals("") ? (delim + encodedParams) : encodedParams);
        try
        {
            // Logs the full URL, query included, at error level under tag "OPT".
            Log.e("OPT",fullUrl);
            URL urlObj = new URL(fullUrl);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            // Only the connect phase is limited to 10 seconds; no read timeout is set here.
            conn.setConnectTimeout(10000);


            conn.setRequestMethod("GET");

            //add request header
            conn.setRequestProperty("User-Agent", USER_AGENT);

            // The caller supplies every cookie to send; cookies from earlier responses are only
            // sent if the caller passes them back in.
            if(cookies != null){
                String cook = getCookiesString(cookies);
                conn.setRequestProperty("Cookie", cook);
            }

            //Issue the HTTP request to the server
            int responseCode = conn.getResponseCode();

            //Get the response Headers
            Map<String, List<String>> hf = conn.getHeaderFields();
            // Reading header fields after getResponseCode needs no extra round trip, since the
            // response has already arrived.
            List<String> cookieHeaders = hf.get(COOKIES_HEADER);

            // Holds only the cookies of this response; nothing is stored in cookieManager or kept
            // on the instance.
            final HashMap<String, String> cookieMap = new HashMap<String, String>();
            if(cookieHeaders != null)
            {
                try
                {
                    for (String cookie : cookieHeaders)
                    {

                        // "sid=abc; Path=/" gives key "sid" and value "abc". A value that itself
                        // contains "=" is kept whole. A cookie with no "=" throws, and the catch
                        // ends the loop, so the remaining cookies in the list are dropped.
                        String[] keypair = cookie.split(";")[0].split("=", 2);
                        String key = keypair[0];
                        String value = keypair[1];
                        cookieMap.put(key, value);
                    }
                }catch (Exception ex) {}
            }


            //Get the response of the request from the request's InputStream
            if(responseCode >= 300){
                // The body is not read on this path, so error pages never reach the caller; for
                // 4xx and 5xx, getInputStream would throw anyway.
                response = new HashMap<String, Object>();
                response.put("status", responseCode);
                response.put("cookies",cookieMap);

                conn.disconnect();
                //fail
                onFailure.run(response);
            }
            else{
                response = new HashMap<String, Object>();
                response.put("status", responseCode);
                // InputStreamReader without a charset decodes with the platform default. readLine
                // drops line breaks, so a body of "a\nb" arrives as "ab".
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    output = output + inputLine;
                }
                in.close();
                // Prints the whole response body to standard output.
                System.out.println(output);
                response.put("responseText", output);
                response.put("cookies", cookieMap);
                conn.disconnect();
                onSuccess.run(response);
            }
        }catch(MalformedURLException ex){
            //problem with the URL,
            //oops we messed up!
            onFailure.run();
        }catch (ProtocolException ex){
            //problem with HTTP protocol,
            onIOException.run();
        }catch (IOException ex){
            //problem while reading the response
            //from an input stream, network error.
            onIOException.run();
        }
    }
    /**
     * Object[] values expand into repeated "name[]" pairs, and any other value is sent as its
     * toString text. For example, {"ids": {1, 2}, "q": "x y"} gives "ids[]=1&ids[]=2&q=x+y". A
     * null value or array item throws NullPointerException, which none of the catch blocks handle.
     */
    public void httpPost(final String url, final HashMap<String, Object> params, final MxRunnable onSuccess,
                         final MxRunnable onFailure, HashMap<String, String> cookies)
    {
        HashMap<String, Object> response;
        System.out.println("http post");
        String output = "";
        String fullUrl = this.prepareUrl(url);
        System.out.println(fullUrl);
        try
        {
            URL urlObj = new URL(fullUrl);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            // The Referer is the stored base, with or without the trailing "/" that setApiBase
            // adds.
            conn.setRequestProperty("Referer", this.apiBase);
            conn.setConnectTimeout(10000);


            conn.setRequestMethod("POST");

            //add request header
            conn.setRequestProperty("User-Agent", USER_AGENT);

            if(cookies != null){
                String cook = getCookiesString(cookies);
                conn.setRequestProperty("Cookie", cook);
            }
            System.out.println("set cookies");
            //Send post request

            conn.setDoOutput(true);
            // setDoOutput must come before getOutputStream, or no request body can be written.
            conn.setDoInput(true);

            StringBuilder result = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                // Only the key is encoded here; the "[]" added below stays literal.
                String name = urlEncodeUTF8(entry.getKey());
                // Primitive arrays such as int[] are not Object[], so they take the scalar path
                // below and are sent as their toString text.
                if(entry.getValue() instanceof Object[]){

                    Object[] arrayItems = (Object[])(entry.getValue());
                    name += "[]";

                    for(Object item : arrayItems)
                    {
                        String value = urlEncodeUTF8(item.toString());

                        if (result.length() > 0)
                        {
                            result.append("&");
                        }
                        result.append(String.format("%s=%s", name, value));
                    }
                    // Skips the scalar append, so the array key is not also sent as a single pair.
                    continue;
                }

                String value = entry.getValue().toString();

                if (result.length() > 0)
                {
                    result.append("&");
                }
                result.append(String.format("%s=%s", name, urlEncodeUTF8(value)));
            }
            String data = result.toString();
            // Opening the output stream sends the headers, so every setRequestProperty call must
            // come before this line.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            // The writer has already closed the stream; the second close has no further effect.
            os.close();

            //Issue the HTTP request to the server
            int responseCode = conn.getResponseCode();
            System.out.println(responseCode + "");

            //Get the response Headers
            Map<String, List<String>> hf = conn.getHeaderFields();
            // Same Set-Cookie parsing as in httpGet: the first value after "=" is kept, and a
            // cookie without "=" ends the loop.
            List<String> cookieHeaders = hf.get(COOKIES_HEADER);

            final HashMap<String, String> cookieMap = new HashMap<String, String>();
            if(cookieHeaders != null)
            {
                try
                {
                    for (String cookie : cookieHeaders)
                    {

                        String[] keypair = cookie.split(";")[0].split("=", 2);
                        String key = keypair[0];
                        String value = keypair[1];
                        cookieMap.put(key, value);
                    }
                }catch (Exception ex) {}
            }


            //Get the response of the request from the request's InputStream
            if(responseCode >= 300){
                // As in httpGet, failure responses carry status and cookies but no body.
                response = new HashMap<String, Object>();
                response.put("status", responseCode);
                response.put("cookies",cookieMap);

                conn.disconnect();
                //fail
                onFailure.run(response);
            }
            else{
                response = new HashMap<String, Object>();
                response.put("status", responseCode);
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    output = output + inputLine;
                }
                in.close();
                System.out.println(output);
                response.put("responseText", output);
                response.put("cookies", cookieMap);
                conn.disconnect();
                onSuccess.run(response);
            }
        }catch(MalformedURLException ex){
            //problem with the URL,
            //oops we messed up!
            onFailure.run();
        }catch (ProtocolException ex){
            //problem with HTTP protocol,
            onIOException.run();
        }catch (IOException ex){
            //problem while reading the response
            //from an input stream, network error.
            onIOException.run();
        }
    }


    /**
     * Sends params unchanged as a JSON body. Success or failure is decided by whether the body can
     * be read, not by a status threshold. A readable 3xx goes to onSuccess, while 4xx and 5xx make
     * getInputStream throw and go to onFailure.
     */
    public void httpPost(final String url, final String params, final MxRunnable onSuccess,
                         final MxRunnable onFailure, HashMap<String, String> cookies)
    {
        HashMap<String, Object> response;
        System.out.println("http post");
        String output = "";
        String fullUrl = this.prepareUrl(url);
        System.out.println(fullUrl);
        try
        {
            URL urlObj = new URL(fullUrl);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestProperty("Referer", this.apiBase);
            conn.setConnectTimeout(10000);


            conn.setRequestMethod("POST");

            //add request header
            conn.setRequestProperty("User-Agent", USER_AGENT);

            if(cookies != null){
                String cook = getCookiesString(cookies);
                conn.setRequestProperty("Cookie", cook);
            }
            System.out.println("set cookies");
            //Send post request
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // All headers have to be set above this line, because opening the output stream
            // commits them.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
            writer.write(params);
            writer.flush();
            writer.close();
            os.close();

            //Issue the HTTP request to the server
            int responseCode = conn.getResponseCode();
            System.out.println(responseCode + "");

            //Get the response Headers
            Map<String, List<String>> hf = conn.getHeaderFields();
            List<String> cookieHeaders = hf.get(COOKIES_HEADER);

            final HashMap<String, String> cookieMap = new HashMap<String, String>();
            if(cookieHeaders != null)
            {
                try
                {
                    for (String cookie : cookieHeaders)
                    {

                        String[] keypair = cookie.split(";")[0].split("=", 2);
                        String key = keypair[0];
                        String value = keypair[1];
                        cookieMap.put(key, value);
                    }
                }catch (Exception ex) {}
            }


            //Get the response of the request from the request's InputStream
            try {
                response = new HashMap<String, Object>();
                response.put("status", responseCode);
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    output = output + inputLine;
                }
                in.close();
                System.out.println(output);
                response.put("responseText", output);
                response.put("cookies", cookieMap);

                conn.disconnect();
                onSuccess.run(response);
            }
            catch (Exception ex)
            {
                // A new map replaces the partly filled one, so it holds status and cookies but no
                // "responseText".
                response = new HashMap<String, Object>();
                response.put("status", responseCode);
                response.put("cookies",cookieMap);

                conn.disconnect();
                //fail
                onFailure.run(response);
            }
        }catch(MalformedURLException ex){
            //problem with the URL,
            //oops we messed up!
            onFailure.run();
        }catch (ProtocolException ex){
            //problem with HTTP protocol,
            onIOException.run();
        }catch (IOException ex){
            //problem while reading the response
            //from an input stream, network error.
            onIOException.run();
        }
    }
    public static void LoadCookie()
    {
    }
    /**
     * Joins the pairs with "; " and trims the final separator: {"sid": "abc", "lang": "en"} gives
     * "sid=abc; lang=en" in HashMap order. An empty map gives "". Keys and values are not encoded.
     */
    public String getCookiesString(HashMap<String, String> cookies){
        String cook = "";
        for (Map.Entry m:cookies.entrySet())
            cook += m.getKey()+"="+m.getValue()+"; ";

        if(cook.length()>2)
            cook = cook.substring(0,cook.length()-2);

        return cook;
    }
    /**
     * Values are form-encoded but keys are not: {"q": "a b", "n": "1"} gives "q=a+b&n=1". A null
     * map gives "", and a null key or value throws NullPointerException.
     */
    String urlEncodeUTF8(Map<?,?> map)
    {
        if(map == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?,?> entry : map.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    entry.getKey().toString(),
                    urlEncodeUTF8(entry.getValue().toString())
            ));
        }
        return sb.toString();
    }
    /**
     * Applies form encoding, so a space becomes "+" and "/" becomes "%2F".
     */
    String urlEncodeUTF8(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new UnsupportedOperationException(e);
        }
    }
    /**
     * Walks the headers by index until both the key and the value are null. Index 0 is the status
     * line with a null key, so the loop goes on past it. Attributes of Set-Cookie headers are only
     * printed to standard output; nothing is stored or returned.
     */
    public  void parseCookies(HttpURLConnection httpURLConnection) {
        for (int i = 0; ; i++) {
            String headerName = httpURLConnection.getHeaderFieldKey(i);
            String headerValue = httpURLConnection.getHeaderField(i);

            if (headerName == null && headerValue == null) {
                // No more headers
                break;
            }
            if (COOKIES_HEADER.equalsIgnoreCase(headerName)) {
                // Parse cookie
                String[] fields = headerValue.split(";\\s*");

                // Starting at 1 skips the leading name=value pair and looks only at attributes.
                for (int j = 1; j < fields.length; j++) {
                    if ("secure".equalsIgnoreCase(fields[j])) {
                        System.out.println("secure=true");
                    } else if (fields[j].indexOf('=') > 0) {
                        // The limit of 2 keeps any later "=" inside the value, so an expiry date
                        // is not cut.
                        String[] f = fields[j].split("=", 2);
                        if ("expires".equalsIgnoreCase(f[0])) {
                            System.out.println("expires" + f[1]);
                        } else if ("domain".equalsIgnoreCase(f[0])) {
                            System.out.println("domain" + f[1]);
                        } else if ("path".equalsIgnoreCase(f[0])) {
                            System.out.println("path" + f[1]);
                        }
                    }
                }
            }
        }
    }
}
