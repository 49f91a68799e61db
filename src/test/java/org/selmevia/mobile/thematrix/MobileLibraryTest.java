/*
 * Exercises the app's helper layer under Robolectric: MxDialogHelper dialogs, MxAction timing and
 * fonts, the MxGlobal store, MxApplication's activity tracking and first-launch hook,
 * SecureActivity's auth flag, a storage folder, SQLite tables, and the string and log helpers.
 * Dialog tests build a resumed activity with screen() and read the newest dialog with shown().
 * shown() drains the main looper first, so any queued show or dismiss has taken effect before
 * anything is asserted.
 */
package org.selmevia.mobile.thematrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.StringMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.selmevia.mobile.thematrix.general.MxLog;
import org.selmevia.mobile.thematrix.general.MxStringUtils;
import org.selmevia.mobile.thematrix.main.MxAction;
import org.selmevia.mobile.thematrix.main.MxDialogHelper;
import org.selmevia.mobile.thematrix.main.MxGlobal;

@RunWith(RobolectricTestRunner.class)
public class MobileLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes a fresh activity through create, start and resume, so it is in front and can
     * show dialogs; each call builds a new one.
     */
    private static SecureActivity screen() {
        return Robolectric.buildActivity(SecureActivity.class).setup().get();
    }

    private static Dialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void alertAndConfirmRunTheirCallbacksAndSetupSwapsALayout() {
        SecureActivity activity = screen();
        // Flags for the alert OK, confirm OK and confirm cancel callbacks, held in an array so the
        // lambdas can set them.
        boolean[] ran = new boolean[3];
        MxDialogHelper.showAlert(activity, "Title", "Saved", R.mipmap.ic_launcher, () -> ran[0] = true);
        Dialog alert = shown();
        assertEquals("Saved", text(alert));
        alert.findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(ran[0]);
        assertFalse(alert.isShowing());

        MxDialogHelper.showConfirmDialog(activity, "Title", "Sure?", () -> ran[1] = true, () -> ran[2] = true);
        shown().findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(ran[1] && !ran[2]);
        MxDialogHelper.showConfirmDialog(activity, "Title", "Sure?", null, () -> ran[2] = true);
        shown().findViewById(R.id.dialogButtonCancel).performClick();
        assertTrue(ran[2]);
        ran[2] = false;
        MxDialogHelper.showConfirmDialog(activity, "Title", "Sure?", null, () -> ran[2] = true);
        // cancel() stands for the back key. Dialog delivers its cancel listener through a message
        // on the main looper, hence the idle before the assertion.
        shown().cancel(); // back
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[2]);

        // setup maps the key alert to a layout. An alert shown with the confirm layout has a
        // cancel button, which proves the map picks the layout. An icon of -1 and a null callback
        // are accepted here.
        MxDialogHelper.setup(new HashMap<>(Collections.singletonMap("alert", R.layout.dialog_confirm)));
        MxDialogHelper.showAlert(activity, "Title", "Other", -1, null);
        assertNotNull(shown().findViewById(R.id.dialogButtonCancel));
        // setup is static, so the alert layout is set to dialog_custom again for the tests that
        // follow.
        MxDialogHelper.setup(new HashMap<>(Collections.singletonMap("alert", R.layout.dialog_custom)));
    }

    @Test
    public void loadingIsReusedAndHiddenAndLoginSwallowsBack() {
        SecureActivity activity = screen();
        MxDialogHelper.showLoading(activity, "Title", "Loading");
        Dialog loading = shown();
        // While the loading dialog shows, the activity's byPassForever flag must be set.
        assertTrue(loading.isShowing() && activity.byPassForever);
        // A second showLoading must reuse the same dialog object and only swap its message.
        MxDialogHelper.showLoading(activity, "Title", "Still loading");
        assertSame(loading, shown());
        assertEquals("Still loading", text(loading));
        MxDialogHelper.hideLoading(activity);
        shown();
        assertFalse(loading.isShowing() || activity.byPassForever);

        boolean[] signIn = {false};
        MxDialogHelper.showLoginDialog(activity, v -> signIn[0] = true);
        Dialog login = MxDialogHelper.getLoginDialog();
        // dispatchKeyEvent returning true means the login dialog consumes the back key, and it
        // must stay showing.
        assertTrue(login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(login.isShowing());
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(signIn[0]);
        MxDialogHelper.hideLoginDialog(activity);
        shown();
        assertFalse(login.isShowing());

        Dialog created = MxDialogHelper.createDialog(activity, R.layout.dialog_confirm);
        assertFalse(created.isShowing());
        assertNotNull(created.findViewById(R.id.dialogButtonCancel));
    }

    @Test
    public void setTimeoutRunsLaterOffTheMainThreadAndFontsReachNestedTextViews() throws Exception {
        Thread[] ranOn = new Thread[1];
        // The latch waits at most five seconds, so a task that never runs fails the test instead
        // of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        long start = System.nanoTime();
        MxAction.setTimeout(() -> {
            ranOn[0] = Thread.currentThread();
            done.countDown();
        }, 50);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
        // The task must run on a thread other than the test's, so the latch can count down while
        // the test thread blocks in await.
        assertNotSame(Thread.currentThread(), ranOn[0]);

        SecureActivity activity = screen();
        // The label sits two groups deep, so passing requires the font setters to walk nested
        // ViewGroups, not only direct children.
        LinearLayout outer = new LinearLayout(activity);
        LinearLayout inner = new LinearLayout(activity);
        TextView label = new TextView(activity);
        inner.addView(label);
        outer.addView(inner);
        activity.setContentView(outer);
        MxAction.setDefaultFont(activity);
        // assertSame requires getDefaultTypeface to give back the very Typeface object that
        // setDefaultFont applied, not an equal new one.
        assertSame(MxAction.getDefaultTypeface(activity), label.getTypeface());
        MxAction.setFont(outer, Typeface.MONOSPACE);
        assertSame(Typeface.MONOSPACE, label.getTypeface());
    }

    @Test
    public void globalValuesAreReadByTypeWithDefaults() {
        MxGlobal.setVal("count", 3);
        MxGlobal.setVal("big", 3L);
        MxGlobal.setVal("flag", true);
        MxGlobal.setVal("rate", 1.5);
        MxGlobal.setVal("name", "Aye");
        // Getters are typed. count holds Integer 3 and gives 3, but big holds Long 3 and
        // getInteger gives the default 0; likewise an Integer is not read as a boolean.
        assertEquals(3, MxGlobal.getInteger("count", 0));
        assertEquals(0, MxGlobal.getInteger("big", 0));
        assertTrue(MxGlobal.getBoolean("flag", false));
        assertFalse(MxGlobal.getBoolean("count", false));
        assertEquals(1.5, MxGlobal.getDouble("rate", 0), 0);
        assertEquals("Aye", MxGlobal.getString("name", ""));
        assertEquals("def", MxGlobal.getString("missing", "def"));
        assertEquals("none", MxGlobal.getVal("missing", "none"));
        // clear empties the store, so count falls back to the default 7.
        MxGlobal.clear();
        assertEquals(7, MxGlobal.getInteger("count", 7));
    }

    @Test
    public void applicationTracksTheActivityInFrontAndRunsFirstLaunchWorkOnce() {
        assertTrue(app instanceof MxApplication);
        ActivityController<SecureActivity> controller = Robolectric.buildActivity(SecureActivity.class).setup();
        // The activity counts as current only while resumed; after pause getActivityContext must
        // return null.
        assertSame(controller.get(), MxApplication.getActivityContext());
        controller.pause();
        assertNull(MxApplication.getActivityContext());

        int[] runs = {0};
        // Only the first call runs its task, so runs ends at 1 after two calls.
        MxApplication.onFirstLaunched(app, () -> runs[0]++);
        MxApplication.onFirstLaunched(app, () -> runs[0]++);
        assertEquals(1, runs[0]);
    }

    @Test
    public void authComesFromTheExtraLapsesOnStopAndBypassFlagsGrantIt() {
        Intent intent = new Intent(app, SecureActivity.class).putExtra("auth", true);
        ActivityController<SecureActivity> controller = Robolectric.buildActivity(SecureActivity.class, intent).setup();
        SecureActivity activity = controller.get();
        assertTrue(activity.isAuthed());
        controller.pause().stop();
        assertFalse(activity.isAuthed());

        activity.byPassAuth = true;
        assertTrue(activity.isAuthed());
        // After restart isAuthed must be false although byPassAuth was set before, so restart
        // undoes that bypass.
        controller.restart();
        assertFalse(activity.isAuthed());
        activity.setAuthed(true);
        assertTrue(activity.isAuthed());

        // Unlike byPassAuth, byPassForever must keep isAuthed true across a full pause, stop and
        // restart.
        activity.byPassForever = true;
        controller.pause().stop().restart();
        assertTrue(activity.isAuthed());
        assertFalse(screen().isAuthed());
    }

    @Test
    public void storageFolderWritesCopiesListsCleansAndDeletes() throws Exception {
        // The folder is named with slashes on both sides. getPath must end in the bare folder
        // name, with no trailing slash, inside the app's external files directory.
        ExternalStorageManager docs = new ExternalStorageManager(app, "/docs/");
        assertTrue(docs.getPath().endsWith("/Android/data/org.norreren.childhotline/files/docs"));
        docs.echoFile("hello", "a.txt");
        assertEquals("hello", ExternalStorageManager.readStream(new FileInputStream(docs.getAbsPath("a.txt"))));
        // copyFile copies the file at the given source path into the folder, making the second
        // file; a missing source must throw FileNotFoundException.
        docs.copyFile(File.createTempFile("copy", ".txt").getPath());
        assertThrows(FileNotFoundException.class, () -> docs.copyFile("/missing/b.txt"));
        assertEquals(2, docs.getFiles().length);
        docs.deleteFile("a.txt");
        assertEquals(1, docs.getFiles().length);
        // cleanDir removes the files but keeps the directory; delete removes the directory itself.
        docs.cleanDir();
        assertEquals(0, docs.getFiles().length);
        assertTrue(new File(docs.getPath()).isDirectory());
        docs.delete();
        assertFalse(new File(docs.getPath()).exists());
    }

    private static List<String> names(List<StringMap<String>> rows) {
        String[] names = new String[rows.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = rows.get(i).get("name");
        }
        return Arrays.asList(names);
    }

    @Test
    public void tablesAreCreatedFilledReadDeletedTruncatedAndUpgraded() {
        // Each Mx_DataTable gives a table name, column names, matching column types and a seed
        // statement. The helper's calls address tables by their index in this list, so 0 means
        // people.
        List<Mx_DataTable> tables = Arrays.asList(new Mx_DataTable("people", new String[]{"id", "name"},
                new String[]{"INTEGER", "TEXT"}, "INSERT INTO people (id, name) VALUES (1, 'first')"));
        Mx_DataOpenHelper db = new Mx_DataOpenHelper(app, "people", "test_", 1, tables);
        assertEquals(Arrays.asList("first"), names(db.getAllAsStringMapList(0)));
        StringMap<Object> quoted = new StringMap<>();
        quoted.put("id", "2");
        quoted.put("name", "O'Brien");
        StringMap<Object> nameless = new StringMap<>();
        nameless.put("id", "3");
        // insert must accept a value containing a quote, and a row lacking the name column, which
        // the second read returns as null.
        db.insert(0, Arrays.asList(quoted, nameless));
        List<StringMap<String>> found = db.getWhereAsStringMapList(0, "WHERE name = ?", new String[]{"O'Brien"});
        assertEquals("2", found.get(0).get("id"));
        assertEquals(Arrays.asList((String) null), names(db.getWhereAsStringMapList(0, "WHERE id = ?", new String[]{"3"})));

        db.deleteAll(0);
        assertEquals(0, db.getAllAsStringMapList(0).size());
        db.insert(0, Arrays.asList(quoted));
        db.truncateAll(0);
        assertEquals(0, db.getAllAsStringMapList(0).size());
        db.insert(0, Arrays.asList(quoted));
        db.close();
        // Reopening at version 2 must show only the seed row first, so the O'Brien row added under
        // version 1 does not survive the upgrade.
        Mx_DataOpenHelper upgraded = new Mx_DataOpenHelper(app, "people", "test_", 2, tables);
        assertEquals(Arrays.asList("first"), names(upgraded.getAllAsStringMapList(0)));
    }

    @Test
    public void stringsAreAppendedOnceEncodedBothWaysAndLogged() {
        assertEquals("path/", MxStringUtils.appendIfNot("path", "/"));
        assertEquals("path/", MxStringUtils.appendIfNot("path/", "/"));
        assertEquals("a/", MxStringUtils.appendIfNot(" a/ ", "/", true));
        assertEquals("/", MxStringUtils.appendIfNot("", "/"));
        assertEquals("aGk=", MxStringUtils.encrypt("hi"));
        assertEquals("hi", MxStringUtils.decrypt("aGk="));

        // System.out is swapped for a buffer to capture what MxLog.d prints. The finally block
        // restores it even if d throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            MxLog.d("tag", "text");
        } finally {
            System.setOut(out);
        }
        // MxLog.d must print the tag, a space, two colons, a space and the text as one line on
        // standard output.
        assertEquals("tag :: text", printed.toString().trim());
    }
}
