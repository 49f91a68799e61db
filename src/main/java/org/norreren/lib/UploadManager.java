/*
 * Uploads files for a form entry as a multipart POST to a fixed upload path, with the entry id
 * sent as the "entryid" field. uploadFilesStream takes ready streams keyed by part name, while
 * uploadFiles takes paths and names the parts itself. Both build a new MxApiClient with an empty
 * Runnable and call its synchronous multipart methods.
 */
package org.norreren.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.selmevia.general.thematrix.basic.MxRunnable;
import org.selmevia.mobile.thematrix.net.MxApiClient;

public class UploadManager {
    /**
     * onFinished runs from finally, so it fires both after success and after a swallowed
     * IOException. Callers cannot tell the two apart.
     */
    public static void uploadFilesStream(int entryId, HashMap<String, InputStream> fileStreams, MxRunnable onFinished) {
        HashMap<String, String> body = new HashMap<>();
        body.put("entryid", entryId + "");

        String url = "https://api.example";
        String path = "/wp-json/jmc_android_services/v1/gform_file_upload";

        MxApiClient client = new MxApiClient(url, new Runnable() {
            @Override
            public void run() {

            }
        });

        try {
            client.multiPartPostSyncStream(path, body, fileStreams);
        } catch (IOException e) {
        } finally {
            onFinished.run();
        }
    }

    /**
     * Files are sent as gformattachment[0], gformattachment[1], and so on, in list order. onFinished
     * runs once they are sent; on an IOException, onError runs instead, if non-null.
     */
    public static void uploadFiles(int entryId, List<String> filePaths, final MxRunnable onFinished, final MxRunnable onError) {
        // Passing through File normalizes each path. For example, "a//b" is sent as "a/b".
        List<File> files = new ArrayList<>();
        for (String s : filePaths) {
            files.add(new File(s));
        }

        HashMap<String, String> body = new HashMap<>();
        body.put("entryid", entryId + "");

        HashMap<String, String> binaryData = new HashMap<>();

        int i = 0;
        for (File f : files) {
            binaryData.put("gformattachment[" + i + "]", f.getPath());

            i++;
        }

        String url = "https://api.example";
        String path = "/wp-json/jmc_android_services/v1/gform_file_upload";

        MxApiClient client = new MxApiClient(url, new Runnable() {
            @Override
            public void run() {

            }
        });

        try {
            client.multiPartPostSync(path, body, binaryData);
            // Any exception other than IOException propagates without running either callback.
            onFinished.run();
        } catch (IOException e) {
            if (onError != null) {
                onError.run();
            }
        }
    }
}
