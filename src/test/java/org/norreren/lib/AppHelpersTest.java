/*
 * Checks the org.norreren.lib helpers and the static utilities on QRActivity under Robolectric.
 * Res.setDefault stores the language in default shared preferences and relaunches the activity,
 * and the relaunched screen reads it back. How the device measures Burmese text decides the string
 * table, the typeface, and which of prepareUni and prepareZawgyi converts its input; the
 * UnicodePaint shadow moves a test onto the Unicode path. Also covers HTML text, looking up audio
 * paths from a content URI, zipping, and intent resolution.
 */
package org.norreren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.norreren.childhotline.TestSupport.chooseLanguage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norreren.childhotline.QRActivity;
import org.norreren.childhotline.R;
import org.norreren.childhotline.VideoWebViewActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowPaint;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Measures a stacked Burmese pair as wide as one letter, as a Unicode device does.
     */
    @Implements(Paint.class)
    public static class UnicodePaint extends ShadowPaint {
        @Implementation
        protected float measureText(String text) {
            // Every string, whatever its length, measures 1, so a stacked pair and a single letter
            // come out the same width.
            return 1;
        }
    }

    /**
     * Chooses "mm" before launching, so the form always starts in Burmese.
     */
    private QRActivity form() {
        chooseLanguage("mm");
        return Robolectric.buildActivity(QRActivity.class, new Intent(app, QRActivity.class)).setup().get();
    }

    private static String nameHint(QRActivity form) {
        return ((EditText) form.findViewById(R.id.text_name)).getHint().toString();
    }

    @Test
    public void switchingLanguageChangesTheTableAndRelaunches() {
        QRActivity form = form();
        // setDefault stores the code under "lan", finishes the current activity and starts a new
        // QRActivity; the next launch reads "en" and shows the English hint.
        Res.setDefault(form, "en");
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("lan", ""));
        assertTrue(form.isFinishing());
        assertEquals(QRActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        QRActivity english = Robolectric.buildActivity(QRActivity.class, new Intent(app, QRActivity.class)).setup().get();
        assertEquals("Name", nameHint(english));

        Res.setDefault(english, "mm");
        // Back on "mm" with default measuring, the Zawgyi table and ZawgyiOne.otf are used;
        // assertSame relies on TypefaceHelper.get returning the same object for the same font
        // name.
        assertEquals("ေပးပို႔မည္", Res.getString("submit", ""));
        assertSame(TypefaceHelper.get(app, "ZawgyiOne.otf"), ((TextView) english.findViewById(R.id.text_name)).getTypeface());
    }

    @Test
    @Config(shadows = UnicodePaint.class)
    public void aUnicodeDeviceGetsTheUnicodeTableAndFontAndOnlyZawgyiOutputIsConverted() {
        QRActivity form = form();
        assertEquals("အမည်", nameHint(form));
        Res.setDefault(form, "mm");
        assertSame(TypefaceHelper.get(app, "Pyidaungsu-1.5_Regular.otf"), ((TextView) form.findViewById(R.id.text_name)).getTypeface());
        // On a Unicode device only prepareZawgyi converts: U+1019 U+1031 becomes U+1031 U+1019,
        // while prepareUni returns its input unchanged.
        assertEquals("\u1031\u1019", Res.prepareZawgyi(form, "\u1019\u1031"));
        assertEquals("\u1031\u1019", Res.prepareUni(form, "\u1031\u1019"));
    }

    @Test
    public void resHelpersRenderHtmlConvertZawgyiInputAndResolveAudioPaths() {
        TextView view = new TextView(app);
        // setText parses HTML: the b tag becomes one StyleSpan over "Hi", and the view gets Res's
        // default typeface.
        Res.setText(view, "<b>Hi</b> there");
        assertEquals("Hi there", view.getText().toString());
        assertEquals(1, ((Spanned) view.getText()).getSpans(0, 2, StyleSpan.class).length);
        assertSame(Res.getDefaultTypeface(app), view.getTypeface());

        // With default measuring the roles swap: prepareUni reorders U+1031 U+1019 to U+1019
        // U+1031, and prepareZawgyi leaves it unchanged.
        assertEquals("\u1019\u1031", Res.prepareUni(app, "\u1031\u1019"));
        assertEquals("\u1031\u1019", Res.prepareZawgyi(app, "\u1031\u1019"));

        Uri clip = Uri.parse("content://org.norreren.childhotline.test/audio/4");
        // The cursor has one row, and "_data" is its only known column; getPathForAudio returns
        // the string stored there.
        shadowOf(app.getContentResolver()).setCursor(clip, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return column.equals("_data") ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return "/sdcard/Music/clip.3gp";
            }

            @Override
            public void close() {
            }
        });
        assertEquals("/sdcard/Music/clip.3gp", Res.getPathForAudio(app, clip));
    }

    @Test
    public void zipPacksFilesByNameAndFailsOnADuplicateName() throws Exception {
        // Entries are named by file name only, so files from different folders can share one zip;
        // size 1 is the single byte "A".
        File dir = Files.createTempDirectory("zip").toFile();
        File a = new File(dir, "a.txt");
        Files.write(a.toPath(), "A".getBytes());
        File b = File.createTempFile("bee", ".txt");
        try (ZipFile zip = new ZipFile(QRActivity.zip(Arrays.asList(a, b), dir + "/all.zip"))) {
            assertEquals(2, zip.size());
            assertEquals(1, zip.getEntry("a.txt").getSize());
        }
        // The same file listed twice gives two entries with one name, and zip then returns null.
        assertNull(QRActivity.zip(Arrays.asList(a, a), dir + "/twice.zip"));
    }

    @Test
    public void isAvailableTellsWhetherAnIntentHasAHandler() {
        // An explicit intent for an activity of this app resolves; an action with no handler does
        // not.
        assertTrue(QRActivity.isAvailable(app, new Intent(app, VideoWebViewActivity.class)));
        assertFalse(QRActivity.isAvailable(app, new Intent("org.norreren.NO_SUCH_ACTION")));
    }
}
