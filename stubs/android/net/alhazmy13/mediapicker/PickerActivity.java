/*
 * start hands over the type, the extension and the result key as extras, and onActivityResult
 * reads them back once the system chooser returns.
 */
package net.alhazmy13.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the picking screen of the media picker library, which no registry here serves. It
 * lets the user choose a file with the system's picker, copies it into the app's files folder and
 * answers with the copy's path in a one-element list under the extra the builder names. Camera,
 * compression and scaling are not done.
 */
public class PickerActivity extends Activity {
    private static final String TYPE = "type";
    private static final String EXTENSION = "extension";
    private static final String PATH_EXTRA = "pathExtra";

    public static void start(Activity activity, String type, String extension, String pathExtra, int requestCode) {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra(TYPE, type);
        intent.putExtra(EXTENSION, extension);
        intent.putExtra(PATH_EXTRA, pathExtra);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType(getIntent().getStringExtra(TYPE));
            startActivityForResult(pick, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            File dest = new File(getExternalFilesDir(null), "picked-" + System.currentTimeMillis() + getIntent().getStringExtra(EXTENSION));
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(dest)) {
                IOUtils.copy(in, out);
                ArrayList<String> paths = new ArrayList<>();
                paths.add(dest.getAbsolutePath());
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(getIntent().getStringExtra(PATH_EXTRA), paths));
            } catch (IOException e) {
                dest.delete();
            }
        }
        // On a cancel or a failed copy no result is set, so the caller gets RESULT_CANCELED with
        // no data.
        finish();
    }
}
