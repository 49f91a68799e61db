/*
 * Flow: onCreate shows a single Stop button, then records at once if RECORD_AUDIO is already
 * granted, or else asks for it and lets the answer start recording or finish. A non-null recorder
 * means a recording is in progress. stopRecording and onDestroy are the two ways out, and
 * onDestroy treats a recorder that is still set as an abandoned clip.
 */
package org.norreren.childhotline;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

import org.norreren.lib.LocalActivity;

/**
 * Records a voice clip from the microphone into the app's folder while it is open. Stop returns
 * RESULT_OK with the file's Uri as data, its full path as "file" and its name as "file_only".
 * Leaving any other way discards the clip.
 */
public class AudioActivity extends LocalActivity {
    private static final int REQUEST_RECORD_AUDIO = 1;
    private MediaRecorder recorder;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button stop = new Button(this);
        stop.setText("Stop recording");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
        setContentView(stop);
        // Must come after setContentView, because LocalActivity.onInflate works on the content
        // view that has just been set.
        super.onInflate();

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, counts as a denial and
        // closes the screen without a result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            finish();
        }
    }

    private void startRecording() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName());
        dir.mkdirs();
        // The name is made unique by the current millisecond, for example audio-123456789.3gp.
        file = new File(dir, "audio-" + System.currentTimeMillis() + ".3gp");
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, and all of them before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            finish();
        }
    }

    private void stopRecording() {
        // The recorder is null while the permission answer is pending or after a failed start, so
        // a tap then does nothing.
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        Intent data = new Intent();
        data.setData(Uri.fromFile(file));
        data.putExtra("file", file.getAbsolutePath());
        data.putExtra("file_only", file.getName());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
            // The recorder is still set only if Stop was never tapped, so the partly written clip
            // is removed; after stopRecording the recorder is null and the file is kept.
            file.delete();
        }
        super.onDestroy();
    }
}
