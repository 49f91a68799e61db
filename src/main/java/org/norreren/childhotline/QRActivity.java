/*
 * Collects a quick report (a name, two phone numbers and free text) with optional audio, photo and
 * video attachments, and sends it to the server in two steps. pick starts the recorder or a media
 * picker. onActivityResult stores the chosen path in mTmpAudioFile, mImageFile or mVideoFile and
 * shows a shortened name, compressing videos first. submit posts the form through GravityManager
 * and reads the new entry id from the reply, then uploads any stored attachment paths under that
 * id with UploadManager on a worker thread. clearForm resets the fields, the paths and the shared
 * progressDialog, which both submit and the video compressor open.
 */
package org.norreren.childhotline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.internal.StringMap;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.alhazmy13.mediapicker.Image.ImagePicker;
import net.alhazmy13.mediapicker.Video.VideoPicker;

import org.apache.commons.io.FilenameUtils;
import org.norreren.lib.LocalActivity;
import org.norreren.lib.Res;
import org.norreren.lib.UploadManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.selmevia.general.thematrix.basic.MxRunnable;
import org.selmevia.mobile.thematrix.main.MxDialogHelper;
import org.selmevia.mobile.thematrix.net.GravityManager;

public class QRActivity extends LocalActivity {

    // RECORDING
    public static final int ACTIVITY_RECORD_SOUND = 0;
    public static final int ACTIVITY_RECORD_VIDEO = 1;
    public static final int ACTIVITY_GET_PICTURE = 2;
    Uri audioFileUri;
    Uri videoUri;
    Uri imageUri;
    TextView pvAudio,pvVideo,pvPic;
    ProgressDialog progressDialog;
    /**
     * Absolute path of the recording returned by AudioActivity, with the empty string meaning no
     * recording. This is the audio path that submit uploads, and the remove listener and clearForm
     * delete the file it names.
     */
    String mTmpAudioFile = "";
    /**
     * Folder under external storage that onCreate creates if it is absent.
     */
    String mDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/org.norreren.childhotline/";
    String mIDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/org.norreren.childhotline/";
    /**
     * Paths of the attached files, where the empty string means nothing is attached.
     */
    String mAudioFile, mVideoFile, mImageFile;
    TextView pdAudio, pdVideo, pdPic;
    EditText name,text,phone1,phone2;
    Button btnSubmit;
    /**
     * A single listener serves all three remove views and branches on the clicked view's id. Only
     * the audio branch deletes a file from disk. The video and image branches forget the path and
     * leave the file where it is.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.pdAudio){
                mAudioFile = "";
                pvAudio.setText("");
                pdAudio.setVisibility(View.INVISIBLE);
                if(!mTmpAudioFile.equals("")){
                    File file = new File(mTmpAudioFile);
                    if(file.exists())
                        file.delete();
                    mTmpAudioFile = "";
                }
            }

            if(v.getId() == R.id.pdVideo){
                mVideoFile = "";
                pvVideo.setText("");
                pdVideo.setVisibility(View.INVISIBLE);
            }

            if(v.getId() == R.id.pdPic){
                mImageFile = "";
                pvPic.setText("");
                pdPic.setVisibility(View.INVISIBLE);
            }
        }
    };
    TextView infoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so that the findViewById calls below can find their views.
        setContentView(R.layout.activity_qr);
        super.onInflate();

        name = findViewById(R.id.text_name);
        text = findViewById(R.id.text_text);
        phone1 = findViewById(R.id.text_phone1);
        phone2 = findViewById(R.id.text_phone2);

        pvAudio = findViewById(R.id.pvAudio);
        pvVideo = findViewById(R.id.pVVideo);
        pvPic = findViewById(R.id.pvPic);

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setText(Res.getString("submit", "Submit"));

        pdAudio = findViewById(R.id.pdAudio);
        pdVideo = findViewById(R.id.pdVideo);
        pdPic = findViewById(R.id.pdPic);
        infoView = findViewById(R.id.infoView);

        pdAudio.setOnClickListener(removeListener);
        pdVideo.setOnClickListener(removeListener);
        pdPic.setOnClickListener(removeListener);

        // mkdirs also creates any missing parent folders of the path.
        File d = new File(mDir);
        if(!d.exists())
            d.mkdirs();

        // clearForm runs only after every view it touches has been found. It also replaces the
        // null initial values of mImageFile and mVideoFile with the empty string, which submit and
        // the remove listener test against.
        clearForm();

        name.setHint(Res.getString("name", "Name"));
        text.setHint(Res.getString("text", "Text"));
        phone1.setHint(Res.getString("phone1", "Phone No. 1"));
        phone2.setHint(Res.getString("phone2", "Phone No. 2"));
        infoView.setText(Res.getString("info_msg", ""));

    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Opens VideoWebViewActivity on the policy page, passed in the "link" extra. That activity
     * appends a language parameter before loading it.
     */
    public void privacy(View v){
        Intent intent = new Intent(this, VideoWebViewActivity.class);
        intent.putExtra("link", "https://app.example/privacypolicy/");
        startActivity(intent);
    }
    /**
     * Resets the typed fields, the image and video paths, and the preview texts, and hides the
     * remove views. It deletes the recording file, if any, and closes the progress dialog. A
     * successful submit calls it, and so does onCreate.
     */
    private void clearForm(){
        name.setText("");
        text.setText("");
        phone1.setText("");
        phone2.setText("");

        mImageFile = mVideoFile = "";
        pvAudio.setText("");
        pvVideo.setText("");
        pvPic.setText("");

        pdAudio.setVisibility(View.INVISIBLE);
        pdVideo.setVisibility(View.INVISIBLE);
        pdPic.setVisibility(View.INVISIBLE);

        if(!mTmpAudioFile.equals("")){
            File file = new File(mTmpAudioFile);
            if(file.exists())
                file.delete();
            mTmpAudioFile = "";
        }

        if(progressDialog!=null)
            progressDialog.dismiss();

    }
    /**
     * Sends the report in two steps. The form is posted first, and the attachments are uploaded
     * only once the reply has given an entry id. Until one of the callbacks ends the flow, the
     * spinner dialog covers the screen.
     */
    public void submit(View v){
        GravityManager.PRIVATE_KEY = "YOUR_PRIVATE_KEY";
        GravityManager.PUBLIC_KEY = "YOUR_PUBLIC_KEY";
        // Declared but never filled or sent.
        HashMap<String,Object> postData = new HashMap<String,Object>();
        StringMap<String> formData = new StringMap<>();

        formData.put("user_agent", "Android Mobile client");
        formData.put("created_by", "0");
        formData.put("46", "");
        formData.put("47", "");
        formData.put("source_url", "https://app.example/reportquick/");
        formData.put("form_id", "3"); // quick report
        // The four typed values pass through Res.prepareUni and are stored under numbered field
        // keys. The remaining entries are fixed values sent with every report.
        formData.put("49", Res.prepareUni(this, name.getText().toString()));
        formData.put("50", Res.prepareUni(this, phone1.getText().toString()));
        formData.put("51", Res.prepareUni(this, phone2.getText().toString()));
        formData.put("52", Res.prepareUni(this, text.getText().toString()));
        formData.put("53", "Yes");

        // The entry is wrapped in a one-element list, so Gson writes a JSON array that holds a
        // single object.
        List<StringMap<String>> list = new ArrayList<>();
        list.add(formData);
        String jsonData = new Gson().toJson(list);
        // This dialog is closed by clearForm once the submission succeeds, or with an error alert.
        progressDialog = ProgressDialog.show(this, null,  null);
        // Replacing the dialog's content with a bare ProgressBar and giving the window a
        // transparent background leaves only a spinner on screen.
        progressDialog.setContentView(new ProgressBar(this));
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // postEntries takes the form id, the JSON text, a success callback and a failure callback.
        // The success callback still checks the reply before anything is uploaded.
        GravityManager.postEntries(3,jsonData, new MxRunnable() {
                    @Override
                    public void run(HashMap<String, Object> data) {
                        String responseText = (String)data.get("responseText");
                        try {
                            JSONObject obj = new JSONObject(responseText);
                            // The response is read as {"response":[id,...]}, and its first element
                            // is the entry id that the attachments are tied to. A malformed
                            // response shows the error alert, and nothing is uploaded.
                            final int id = obj.getJSONArray("response").getInt(0);
                            //file transfer
                            final List<String> files = new ArrayList<>();
                            // The paths are read when the reply arrives, not when the button was
                            // pressed. An attachment changed in between is uploaded in its new
                            // state.
                            if(!mTmpAudioFile.equals(""))
                                files.add(mTmpAudioFile);
                            if(mImageFile != "")
                                files.add(mImageFile);
                            if(mVideoFile != "")
                                files.add(mVideoFile);

                            // With no attachments the report is already complete, so the form is
                            // cleared straight away on the UI thread.
                            if(files.size() > 0) {
                                // The upload runs on a new thread. Its success result is moved
                                // back to the UI thread before clearForm touches the views.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UploadManager.uploadFiles(id,files,new MxRunnable(){
                                            @Override
                                            public void run(HashMap<String, Object> data) {
                                                QRActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        clearForm();
                                                        Toast.makeText(QRActivity.this, "Data submitted to server.", Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        },new MxRunnable(){
                                            @Override
                                            public void run(HashMap<String, Object> data) {
                                                progressDialog.dismiss();
                                                // The alert's closing action does nothing, and the
                                                // form keeps its values and paths so the user can
                                                // submit again.
                                                MxDialogHelper.showAlert(QRActivity.this, "Error", "Cannot submit file to server, file size must be less than 150 MB", R.mipmap.ic_launcher, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }).start();
                            } else{
                                QRActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearForm();
                                        Toast.makeText(QRActivity.this, "Data submitted to server.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            MxDialogHelper.showAlert(QRActivity.this, "Error", "Cannot submit data to server.", R.mipmap.ic_launcher, null);
                        }
                    }
                },
                new MxRunnable(){
                    @Override
                    public void run(HashMap<String, Object> data) {
                        // The post itself failed. Nothing is uploaded, and the typed values and
                        // attachments stay in the form.
                        progressDialog.dismiss();
                        MxDialogHelper.showAlert(QRActivity.this, "Error", "Cannot submit data to server.", R.mipmap.ic_launcher, null);
                    }
                }
        );
    }
    /**
     * Reports whether any activity would accept the intent. MATCH_DEFAULT_ONLY limits the query to
     * activities that startActivity can resolve for an implicit intent, so callers can skip an
     * intent that would otherwise throw ActivityNotFoundException.
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    /**
     * Audio is recorded in AudioActivity with request code ACTIVITY_RECORD_SOUND. The video and
     * image pickers return through onActivityResult under their own request codes.
     */
    public void pick(View v){
        if(v.getId() == R.id.btnMic) {
            Intent intent = new Intent(this, AudioActivity.class);
            startActivityForResult(intent, ACTIVITY_RECORD_SOUND);
        }
        else if(v.getId() == R.id.btnVideo){
            // The built picker is not kept. Its outcome arrives only through onActivityResult with
            // VideoPicker.VIDEO_PICKER_REQUEST_CODE.
            new VideoPicker.Builder(QRActivity.this)
                    .mode(VideoPicker.Mode.CAMERA_AND_GALLERY)
                    .directory(VideoPicker.Directory.DEFAULT)
                    .extension(VideoPicker.Extension.MP4)
                    .enableDebuggingMode(true)
                    .build()
            ;
        }
        else if(v.getId() == R.id.btnPhoto){
            // The image picker scales the picture to 600 by 600 and saves it as PNG, and its
            // result comes back under ImagePicker.IMAGE_PICKER_REQUEST_CODE.
            new ImagePicker.Builder(QRActivity.this)
                    .mode(ImagePicker.Mode.CAMERA_AND_GALLERY)
                    .compressLevel(ImagePicker.ComperesLevel.MEDIUM)
                    .directory(ImagePicker.Directory.DEFAULT)
                    .extension(ImagePicker.Extension.PNG)
                    .scale(600, 600)
                    .allowMultipleImages(false)
                    .enableDebuggingMode(true)
                    .build();

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // AudioActivity returns two extras. "file_only" is the name used for the preview text, and
        // "file" is the full path kept for upload and deletion.
        if (requestCode == ACTIVITY_RECORD_SOUND) {
            if (resultCode == RESULT_OK) {
                audioFileUri = data.getData();
                pvAudio.setText(preparePreview(data.getStringExtra("file_only")));
                pdAudio.setVisibility(View.VISIBLE);
                mTmpAudioFile = data.getStringExtra("file");
            }
        }

        // image picker result
        if(requestCode == ImagePicker.IMAGE_PICKER_REQUEST_CODE && resultCode == RESULT_OK){
            // Only the first path is used, since the picker was built with
            // allowMultipleImages(false).
            List<String> paths = data.getStringArrayListExtra(ImagePicker.EXTRA_IMAGE_PATH);
            if (paths.size() > 0) {
                mImageFile = paths.get(0);
                pvPic.setText(preparePreview(mImageFile));
                pdPic.setVisibility(View.VISIBLE);
            }
        }

        // video picker result
        if(requestCode == VideoPicker.VIDEO_PICKER_REQUEST_CODE && resultCode == RESULT_OK){
            List<String> path = data.getStringArrayListExtra(VideoPicker.EXTRA_VIDEO_PATH);
            if (path.size() > 0) {
                // The compressed copy sits next to the source with "-compressed" before the
                // extension. For example, /x/clip.mp4 becomes /x/clip-compressed.mp4, because
                // removeExtension keeps the folder.
                final String srcVPath = path.get(0);
                String ext = FilenameUtils.getExtension(srcVPath);
                String base = FilenameUtils.removeExtension(srcVPath);
                final String destVPath = base + "-compressed." + ext;
                // mVideoFile is set only in onSuccess or onFail, so until the compressor finishes,
                // submit sends no video.
                VideoCompress.compressVideoLow(srcVPath, destVPath, new VideoCompress.CompressListener() {
                    @Override
                    public void onStart() {
                        //Start Compress
                        progressDialog = ProgressDialog.show(QRActivity.this, "Compressing Video", "0%");
                    }

                    @Override
                    public void onSuccess() {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        mVideoFile = destVPath;
                        pvVideo.setText(preparePreview(mVideoFile));
                        pdVideo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFail() {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        // fall back to the uncompressed video
                        mVideoFile = srcVPath;
                        pvVideo.setText(preparePreview(mVideoFile));
                        pdVideo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onProgress(float percent) {
                        //Progress
                        progressDialog.setMessage(percent+"%");
                    }
                });
            }

        }

        // The base class still receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    private String getFileBase(){
        return "";
    }
    /**
     * Shortens a path to its file name for display. Names longer than 10 characters are cut to
     * ".." plus their last 7 characters. For example, recording_2.m4a (15 characters) becomes
     * ..g_2.m4a, while photo.png stays as it is.
     */
    private String preparePreview(String input){
        String res = FilenameUtils.getName(input);
        if(res.length() > 10){
            res = ".." + res.substring(res.length()-7,res.length());
        }
        return res;
    }
    /**
     * Writes each file into a new zip at zipFileName, copying it in 1024-byte chunks under an
     * entry named by its bare file name. Two files with the same name in different folders
     * therefore collide, and ZipOutputStream throws a ZipException. Any IOException is printed and
     * makes the method return null instead of the file.
     */
    public static File zip(List<File> _files, String zipFileName) {
        File dest = new File(zipFileName);
        byte[] buffer = new byte[1024];
        try {
            ZipOutputStream out = new ZipOutputStream(
                    new FileOutputStream(dest));
            for (int i = 0; i < _files.size(); i++) {
                FileInputStream in = new FileInputStream(_files.get(i).getCanonicalPath());
                out.putNextEntry(new ZipEntry(_files.get(i).getName()));
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.closeEntry();
                in.close();
            }
            out.close();
            return dest;
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
        return null;
    }

}
