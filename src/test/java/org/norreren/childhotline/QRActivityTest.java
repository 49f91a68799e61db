package org.norreren.childhotline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.norreren.childhotline.TestSupport.UPLOADS;
import static org.norreren.childhotline.TestSupport.chooseLanguage;
import static org.norreren.childhotline.TestSupport.startStandIn;
import static org.norreren.childhotline.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norreren.net.HttpHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selmevia.mobile.thematrix.net.GravityManager;

@RunWith(RobolectricTestRunner.class)
public class QRActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The launch intent from the manifest; the first test checks that it names QRActivity.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Storing a language first means setup leaves the form open instead of finishing and
     * relaunching, as the first test shows.
     */
    private QRActivity open() {
        chooseLanguage("mm");
        return Robolectric.buildActivity(QRActivity.class, launcher()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the button and answers its picker with the path list.
     */
    private static void pick(QRActivity form, int button, int requestCode, String extra, String path) {
        form.findViewById(button).performClick();
        // Fails with a null picker unless the click started an activity for result.
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        // The path goes back as a one-element list under the extra the form reads.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(extra, new ArrayList<>(Arrays.asList(path))));
    }

    @Test
    public void firstStartStoresLanguageAndFontThenRelaunchesWithHintsFromTheTable() {
        assertEquals(QRActivity.class.getName(), launcher().getComponent().getClassName());
        // No "lan" is stored yet, so this start stores the language and font, finishes, and starts
        // the launcher again.
        QRActivity first = Robolectric.buildActivity(QRActivity.class, launcher()).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("mm", prefs.getString("lan", ""));
        // Robolectric's paint measures Burmese as a Zawgyi device does.
        assertEquals("ZawgyiOne.otf", prefs.getString("font", ""));
        assertTrue(first.isFinishing());
        assertEquals(launcher().getComponent(), shadowOf(first).getNextStartedActivity().getComponent());

        // The second start finds the stored language and stays open with the table's texts
        // applied.
        QRActivity form = Robolectric.buildActivity(QRActivity.class, launcher()).setup().get();
        assertFalse(form.isFinishing());
        assertEquals("အမည္", ((EditText) form.findViewById(R.id.text_name)).getHint().toString());
        assertEquals("ေပးပို႔မည္", text(form, R.id.btnSubmit));
    }

    @Test
    public void recordedClipIsShownAndRemovingItDeletesTheFile() throws Exception {
        QRActivity form = open();
        form.findViewById(R.id.btnMic).performClick();
        ShadowActivity.IntentForResult recorder = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(AudioActivity.class.getName(), recorder.intent.getComponent().getClassName());
        // Granting before build makes AudioActivity.onCreate start recording directly instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, recorder.intent).setup().get();
        ((ViewGroup) audio.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(audio).getResultCode());
        Intent result = shadowOf(audio).getResultIntent();
        File clip = new File(result.getStringExtra("file"));
        assertEquals(clip.getName(), result.getStringExtra("file_only"));
        assertTrue(clip.createNewFile()); // Robolectric's recorder writes nothing

        // The recorder's result goes back to the form under the same request.
        shadowOf(form).receiveResult(recorder.intent, Activity.RESULT_OK, result);
        // The label is ".." plus the name's last 7 characters, so audio-123456789.3gp shows as
        // "..789.3gp".
        assertEquals(".." + clip.getName().substring(clip.getName().length() - 7), text(form, R.id.pvAudio));
        assertEquals(View.VISIBLE, form.findViewById(R.id.pdAudio).getVisibility());

        // Removing the clip deletes the file itself, not just the label.
        form.findViewById(R.id.pdAudio).performClick();
        assertFalse(clip.exists());
        assertEquals("", text(form, R.id.pvAudio));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.pdAudio).getVisibility());
    }

    @Test
    public void pickedPhotoIsShownAndRemoved() {
        QRActivity form = open();
        // A photo is labelled with its file name only.
        pick(form, R.id.btnPhoto, 42141, "EXTRA_IMAGE_PATH", "/sdcard/photo.png");
        assertEquals("photo.png", text(form, R.id.pvPic));
        assertEquals(View.VISIBLE, form.findViewById(R.id.pdPic).getVisibility());

        form.findViewById(R.id.pdPic).performClick();
        assertEquals("", text(form, R.id.pvPic));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.pdPic).getVisibility());
    }

    @Test
    public void pickedVideoIsCompressedOrAttachedAsItIsWhenThatFails() throws Exception {
        QRActivity form = open();
        File clip = File.createTempFile("clip", ".mp4");
        // 300000 zero bytes are enough for a file path but are not a real video.
        Files.write(clip.toPath(), new byte[300000]);
        pick(form, R.id.btnVideo, 53213, "EXTRA_VIDEO_PATH", clip.getPath());
        // The label for a compressed clip is ".." plus the last 7 characters of
        // name-compressed.mp4, which gives "..sed.mp4". waitFor is needed because the label is set
        // by work posted to the main thread.
        waitFor(() -> text(form, R.id.pVVideo).equals("..sed.mp4"));
        // The output lands beside the source with -compressed before .mp4, here holding the same
        // 300000 bytes as the input.
        assertEquals(300000, new File(clip.getPath().replace(".mp4", "-compressed.mp4")).length());

        form.findViewById(R.id.pdVideo).performClick();
        assertEquals("", text(form, R.id.pVVideo));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.pdVideo).getVisibility());

        // A path that does not exist leads to the fallback, and the clip is attached under its own
        // name, v.mp4.
        pick(form, R.id.btnVideo, 53213, "EXTRA_VIDEO_PATH", "/missing/v.mp4");
        waitFor(() -> text(form, R.id.pVVideo).equals("v.mp4"));
    }

    @Test
    public void privacyLinkOpensThePolicyInTheWebScreenWithoutAShareAction() {
        QRActivity form = open();
        form.findViewById(R.id.privacy).performClick();
        Intent web = shadowOf(form).getNextStartedActivity();
        assertEquals(VideoWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/privacypolicy/", web.getStringExtra("link"));

        MenuBuilder menu = new MenuBuilder(form);
        // The menu stays empty because QRActivity leaves LocalActivity's enableShare false.
        form.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    /**
     * The entries of form 3 that the stand-in server holds, through the app's own signing.
     */
    private static JsonArray entries() {
        String json = HttpHelper.sendGet(GravityManager.getUrl("GET", 3, "/entries"));
        // The JSON is read as response.entries; the tests take the last element as the entry just
        // posted.
        return new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("response").getAsJsonArray("entries");
    }

    @Test
    public void reportIsPostedInUnicodeAndItsAttachmentUploadedUnderTheEntry() throws Exception {
        startStandIn();
        QRActivity form = open();
        ((EditText) form.findViewById(R.id.text_name)).setText("\u1031\u1019"); // typed in Zawgyi
        ((EditText) form.findViewById(R.id.text_phone1)).setText("09 123");
        form.findViewById(R.id.btnSubmit).performClick();
        // Submitting runs off the main thread, and this toast is the sign that it has finished.
        waitFor(() -> "Data submitted to server.".equals(ShadowToast.getTextOfLatestToast()));
        JsonArray entries = entries();
        JsonObject entry = entries.get(entries.size() - 1).getAsJsonObject();
        // The stored value is the Unicode form: its two code points are in the reverse order of
        // the Zawgyi pair typed above.
        assertEquals("\u1019\u1031", entry.get("49").getAsString());
        assertEquals("09 123", entry.get("50").getAsString());
        // A successful submit clears the name field.
        assertEquals("", text(form, R.id.text_name));

        // Without this reset, the next waitFor would match the earlier toast straight away.
        ShadowToast.reset();
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        pick(form, R.id.btnPhoto, 42141, "EXTRA_IMAGE_PATH", photo.getPath());
        ((EditText) form.findViewById(R.id.text_name)).setText("Ko");
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "Data submitted to server.".equals(ShadowToast.getTextOfLatestToast()));
        entries = entries();
        String id = entries.get(entries.size() - 1).getAsJsonObject().get("id").getAsString();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(UPLOADS, id + "/" + photo.getName()).toPath()));
        assertEquals("", text(form, R.id.pvPic));
    }

    @Test
    public void refusedUploadShowsTheErrorAlert() throws Exception {
        startStandIn();
        QRActivity form = open();
        File big = File.createTempFile("big", ".png");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength makes a 151 MB file without writing its content, so it exceeds the limit
            // that the alert names.
            file.setLength(151L * 1024 * 1024);
        }
        pick(form, R.id.btnPhoto, 42141, "EXTRA_IMAGE_PATH", big.getPath());
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> {
            Dialog alert = ShadowDialog.getLatestDialog();
            TextView message = alert == null ? null : (TextView) alert.findViewById(R.id.text);
            // The alert's message is in R.id.text, and it may still be loading or hidden at first,
            // hence the null and isShowing checks.
            return message != null && alert.isShowing() && message.getText().toString().contains("less than 150 MB");
        });
        // The spinner is dismissed in a later main-thread task than the alert, so the test gives
        // it time and runs the looper once more.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing()); // the spinner
        // The refused photo stays attached.
        assertFalse(text(form, R.id.pvPic).isEmpty());
        // No success toast is shown for a refused upload.
        assertNull(ShadowToast.getTextOfLatestToast());
        big.delete();
    }
}
