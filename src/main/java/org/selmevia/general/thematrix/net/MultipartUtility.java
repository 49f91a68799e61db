/*
 * Writes the body straight onto the connection's output stream. The constructor opens the
 * connection and its stream, each add call appends one part, and finish writes the closing
 * boundary and then reads the reply. Calls must follow that order, and nothing can be added after
 * finish because the stream is closed by then. One instance serves one request.
 */
package org.selmevia.general.thematrix.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Sends a multipart/form-data POST. Fields and files are written as they are added, and finish
 * returns the response body, or throws an IOException when the status is not 200.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    /**
     * Each part opens with "--" plus this value, and the body ends with "--" plus this value plus
     * "--".
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setConnectTimeout(10 * 1000);
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        // Streamed in chunks, so large files are not held in memory.
        httpConn.setChunkedStreamingMode(64 * 1024);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream here connects, so every request property has to be set above
        // this line.
        outputStream = httpConn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file's extension; an unknown extension gives null and falls
        // back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
        try (InputStream inputStream = new FileInputStream(uploadFile)) {
            // The file bytes are copied unencoded. try-with-resources closes only the file, and
            // the connection stream stays open for the next part.
            IOUtils.copy(inputStream, outputStream);
        }
        // This CRLF ends the file data before the next boundary line.
        write(LINE_FEED);
    }

    public String finish() throws IOException {
        // The trailing "--" marks the last boundary, after which the server expects no more parts.
        write("--" + boundary + "--" + LINE_FEED);
        // Closing the stream ends the chunked body, which must happen before getResponseCode can
        // read a reply.
        outputStream.close();

        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        StringBuilder response = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        // readLine drops line breaks, so a reply of "a\nb" comes back as "ab".
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        httpConn.disconnect();
        return response.toString();
    }

    private void write(String text) throws IOException {
        // Every header and text value is encoded with the charset given to the constructor.
        outputStream.write(text.getBytes(charset));
    }
}
