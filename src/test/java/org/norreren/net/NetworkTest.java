/*
 * Exercises the HTTP clients, both GravityManager classes, WordpressManager and UploadManager
 * against local servers set up through TestSupport. The echo server, opened once for the class,
 * answers with a description of the request (method and query, cookies, content type, body) joined
 * by " | ", and the client tests match those strings; a status/N path makes it reply with code N.
 * Callbacks built with into(ok) and into(failed) collect the result maps, and calls that finish on
 * another thread are awaited with waitFor before anything is read. The Gravity keys are static and
 * shared, so tests set them before use and reset the private key after a wrong one.
 */
package org.norreren.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.norreren.childhotline.TestSupport.UPLOADS;
import static org.norreren.childhotline.TestSupport.echo;
import static org.norreren.childhotline.TestSupport.into;
import static org.norreren.childhotline.TestSupport.startStandIn;
import static org.norreren.childhotline.TestSupport.waitFor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norreren.lib.UploadManager;
import org.norreren.response.ResPosts;
import org.robolectric.RobolectricTestRunner;
import org.selmevia.general.thematrix.libs.WordpressManager;
import org.selmevia.mobile.thematrix.net.GravityManager;
import org.selmevia.mobile.thematrix.net.MxApiClient;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static ServerSocket echo;
    private static String base;
    /**
     * Synchronized because some callbacks run on worker threads, which is why the tests wait with
     * waitFor.
     */
    private final List<HashMap<String, Object>> ok = Collections.synchronizedList(new ArrayList<>());
    private final List<HashMap<String, Object>> failed = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void standIn() throws Exception {
        // Runs before every test, while the echo server from servers stays shared by all tests in
        // the class.
        startStandIn();
    }

    @BeforeClass
    public static void servers() throws Exception {
        echo = echo();
        base = "http://127.0.0.1:" + echo.getLocalPort();
    }

    @AfterClass
    public static void stopEcho() throws IOException {
        echo.close();
    }

    /**
     * Reads responseText of the newest result; it throws if the list is still empty.
     */
    private String last(List<HashMap<String, Object>> results) {
        return (String) results.get(results.size() - 1).get("responseText");
    }

    private static List<Integer> ids(ResPosts posts) {
        List<Integer> ids = new ArrayList<>();
        for (ResPosts.Post post : posts.getPosts()) {
            ids.add(post.getId());
        }
        return ids;
    }

    @Test
    public void postsOfACategoryComeNewestFirstAllOrPaged() {
        // All posts arrive newest first; page 2 of size 2 gives the third and fourth ids, while
        // the totals describe the whole category (4 posts at 2 per page = 2 pages). An unknown
        // category returns null.
        ResPosts all = Api.getPostsByCat("news");
        assertEquals(Arrays.asList(17, 15, 14, 11), ids(all));
        assertEquals("Reporting from your phone", all.getPosts().get(0).getTitle());

        ResPosts second = Api.getPostsByCat("news", 2, 2);
        assertEquals(Arrays.asList(14, 11), ids(second));
        assertEquals(4, second.getCountTotal());
        assertEquals(2, second.getPages());

        assertNull(Api.getPostsByCat("none"));
    }

    /**
     * Only the private key varies between tests; the public key is always set to the same value.
     */
    private static void useKeys(String privateKey) {
        GravityManager.PUBLIC_KEY = "YOUR_PUBLIC_KEY";
        GravityManager.PRIVATE_KEY = privateKey;
    }

    @Test
    public void mobileGravityManagerSignsEveryCallAndAWrongKeyIsRefused() throws Exception {
        useKeys("YOUR_PRIVATE_KEY");
        // Configures the shared client that later GravityManager calls use; the lambda is the hook
        // called on network faults.
        MxApiClient.getInstance("https://forms.example/gravityformsapi", () -> { });
        // submitForm, form and entries call back before returning, but postEntries and syncEntries
        // finish later, so the count is awaited: submit plus post make 2, then form, entries and
        // sync make 5.
        GravityManager.submitForm(7, "{\"input_values\":{\"1\":\"a\"}}", into(ok), into(failed));
        assertTrue(last(ok).contains("\"is_valid\":true"));
        GravityManager.postEntries(7, "[{\"1\":\"b\"}]", into(ok), into(failed));
        waitFor(() -> ok.size() == 2);
        assertTrue(last(ok).contains("\"status\":201"));

        GravityManager.form(7, into(ok), into(failed));
        assertTrue(last(ok).contains("\"entry_count\":2"));
        GravityManager.entries(7, null, into(ok), into(failed));
        assertTrue(last(ok).contains("\"total_count\":2"));
        HashMap<String, String> paging = new HashMap<>();
        paging.put("paging[page_size]", "10");
        GravityManager.syncEntries(7, paging, into(ok), into(failed));
        waitFor(() -> ok.size() == 5);
        assertTrue(last(ok).contains("\"total_count\":2"));
        // getUrl builds a full signed URL that sendGet can call as it is; getRoute gives only path
        // and query, so the host is put in front.
        assertTrue(HttpHelper.sendGet(GravityManager.getUrl("GET", 7, "/entries")).contains("\"total_count\":2"));
        assertTrue(HttpHelper.sendGet("https://forms.example" + GravityManager.getRoute("GET", 7, "")).contains("\"entry_count\":2"));
        assertEquals(0, failed.size());

        // A wrong private key gives a signature the server rejects: the callback gets status 401
        // and sendGet returns an empty string. The good key is restored for later steps.
        useKeys("wrong");
        GravityManager.form(7, into(ok), into(failed));
        assertEquals(401, failed.get(0).get("status"));
        assertEquals("", HttpHelper.sendGet(GravityManager.getUrl("GET", 7, "/entries")));
        useKeys("YOUR_PRIVATE_KEY");
    }

    @Test
    public void generalGravityManagerSignsEntriesAndSubmissions() throws Exception {
        // The general GravityManager has its own static keys, separate from the mobile class.
        org.selmevia.general.thematrix.libs.GravityManager.PUBLIC_KEY = "YOUR_PUBLIC_KEY";
        org.selmevia.general.thematrix.libs.GravityManager.PRIVATE_KEY = "YOUR_PRIVATE_KEY";
        org.selmevia.general.thematrix.libs.GravityManager.entries(8, null, into(ok), into(failed));
        assertTrue(last(ok).contains("\"total_count\":0"));
        org.selmevia.general.thematrix.libs.GravityManager.submitForm(8, "{\"input_values\":{\"1\":\"c\"}}", into(ok), into(failed));
        assertTrue(last(ok).contains("\"entry_id\""));
        org.selmevia.general.thematrix.libs.GravityManager.entries(8, null, into(ok), into(failed));
        assertTrue(last(ok).contains("\"total_count\":1"));

        org.selmevia.general.thematrix.libs.GravityManager.PRIVATE_KEY = "wrong";
        org.selmevia.general.thematrix.libs.GravityManager.entries(8, null, into(ok), into(failed));
        assertEquals(401, failed.get(0).get("status"));
        // Port 1 has no listener, so submitForm reports through the failure callback instead of
        // throwing, which takes failed to 2.
        org.selmevia.general.thematrix.net.MxApiClient.getInstance().setApiBase("http://127.0.0.1:1");
        org.selmevia.general.thematrix.libs.GravityManager.submitForm(8, "{}", into(ok), into(failed));
        assertEquals(2, failed.size());
        // The signature comes back percent-encoded (%2F, %2B, %3D), ready to go into a query
        // string.
        assertEquals("2HO8KgtGljYfXHn%2FI7sKEM%2B2VDQ%3D", org.selmevia.general.thematrix.libs.GravityManager.computeSignature("d", "key"));
    }

    @Test
    public void streamsAreUploadedUnderTheirEntryAndAnUnknownEntryIsRefused() throws Exception {
        useKeys("YOUR_PRIVATE_KEY");
        GravityManager.postEntries(9, "[{\"1\":\"d\"}]", into(ok), into(failed));
        waitFor(() -> ok.size() == 1);
        // The greedy leading .* makes this take the last bracketed number in the response as the
        // new entry id.
        int id = Integer.parseInt(last(ok).replaceAll(".*\\[(\\d+)].*", "$1"));
        HashMap<String, InputStream> streams = new HashMap<>();
        streams.put("voice.3gp", new ByteArrayInputStream("clip".getBytes(UTF_8)));
        // uploadFilesStream calls back before returning, so ok is 2 at once; the stored name keeps
        // the "voice" start and ".3gp" end, and the bytes are unchanged.
        UploadManager.uploadFilesStream(id, streams, into(ok));
        assertEquals(2, ok.size());
        File[] stored = new File(UPLOADS, String.valueOf(id)).listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().startsWith("voice") && stored[0].getName().endsWith(".3gp"));
        assertArrayEquals("clip".getBytes(UTF_8), Files.readAllBytes(stored[0].toPath()));

        File file = File.createTempFile("note", ".txt");
        // An unknown entry id goes to the failure callback and leaves ok at 2.
        UploadManager.uploadFiles(999999, Arrays.asList(file.getPath()), into(ok), into(failed));
        assertEquals(1, failed.size());
        assertEquals(2, ok.size());
    }

    @Test
    public void wordpressLoginGivesItsSessionCookies() {
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("wordpress_logged_in", "session");
        // login returns the very cookie map that was given to getInstance.
        assertSame(cookies, WordpressManager.getInstance("https://api.example", cookies).login("user", "secret"));
    }

    @Test
    public void mobileClientSendsParamsCookiesFormsJsonAndFiles() throws Exception {
        MxApiClient client = new MxApiClient(base, () -> { });
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "a b");
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("sid", "x");
        // Params are merged into an existing query ("list?page=2" plus q="a b" gives
        // page=2&q=a+b), the cookie map is sent as "sid=x", and cookies set by the server come
        // back under "cookies" in the result map.
        client.httpGet("list?page=2", params, into(ok), into(failed), cookies);
        assertEquals("GET page=2&q=a+b | sid=x | null | ", last(ok));
        assertEquals("abc", ((HashMap<?, ?>) ok.get(0).get("cookies")).get("sid"));
        assertEquals("YQ==", ((HashMap<?, ?>) ok.get(0).get("cookies")).get("token"));

        HashMap<String, Object> form = new HashMap<>();
        // An Object[] value is sent as a repeated key with []: ids[]=1&ids[]=2; a String body is
        // sent as application/json.
        form.put("ids", new Object[]{1, 2});
        client.httpPost("form", form, into(ok), into(failed), null);
        assertTrue(last(ok).endsWith("| ids[]=1&ids[]=2"));
        client.httpPost("json", "{\"a\":1}", into(ok), into(failed), null);
        assertTrue(last(ok).endsWith("| application/json | {\"a\":1}"));

        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "hello".getBytes(UTF_8));
        HashMap<String, String> fields = new HashMap<>();
        fields.put("entryid", "5");
        HashMap<String, String> files = new HashMap<>();
        files.put("gformattachment[0]", file.getPath());
        // The multipart body carries each field and each file under its key, with the file's own
        // name as filename; the Sync variants return the result map instead of calling back.
        client.multiPartPost("up", fields, files, into(ok), into(failed));
        assertTrue(last(ok).matches(".*multipart/form-data.*name=\"entryid\".*5.*name=\"gformattachment\\[0]\"; filename=\"note.*hello.*"));
        assertTrue(((String) client.multiPartPostSync("up", fields, files).get("responseText")).contains("hello"));
        HashMap<String, InputStream> streams = new HashMap<>();
        streams.put("clip.3gp", new ByteArrayInputStream("stream".getBytes(UTF_8)));
        assertTrue(((String) client.multiPartPostSyncStream("up", fields, streams).get("responseText")).matches(".*gformattachment\\[0].*stream.*"));
        // With two streams in the map, multiPartPostSyncStream throws IOException; a single stream
        // goes up as gformattachment[0].
        streams.put("v.mp4", new ByteArrayInputStream("video".getBytes(UTF_8)));
        assertThrows(IOException.class, () -> client.multiPartPostSyncStream("up", fields, streams));
        assertEquals(0, failed.size());
    }

    @Test
    public void mobileClientFailsFrom300OnAndHasItsOwnPathsForNetworkAndUrlFaults() throws Exception {
        boolean[] ioFault = {false};
        MxApiClient client = new MxApiClient(base, () -> ioFault[0] = true);
        // 201 counts as success, and every status from 300 up goes to the failure callback with
        // its status; multiPartPostSync throws IOException instead.
        client.httpGet("status/201", null, into(ok), into(failed), null);
        assertEquals(1, ok.size());
        client.httpGet("status/300", null, into(ok), into(failed), null);
        client.httpPost("status/404", new HashMap<>(), into(ok), into(failed), null);
        client.httpPost("status/500", "{}", into(ok), into(failed), null);
        assertEquals(Arrays.asList(300, 404, 500), Arrays.asList(failed.get(0).get("status"), failed.get(1).get("status"), failed.get(2).get("status")));
        client.multiPartPost("status/500", new HashMap<>(), new HashMap<>(), into(ok), into(failed));
        assertEquals(4, failed.size());
        assertThrows(IOException.class, () -> client.multiPartPostSync("status/500", new HashMap<>(), new HashMap<>()));
        assertTrue(!ioFault[0] && ok.size() == 1);

        // Only an unreachable host calls the fault hook given to the constructor; the malformed
        // base "nowhere:" ends in the failure callback with an empty map.
        new MxApiClient("http://127.0.0.1:1", () -> ioFault[0] = true).httpGet("x", null, into(ok), into(failed), null);
        assertTrue(ioFault[0]);
        new MxApiClient("nowhere:", () -> { }).httpPost("x", "{}", into(ok), into(failed), null);
        assertTrue(failed.get(4).isEmpty());
        assertEquals(1, ok.size());
    }

    @Test
    public void generalClientTakesOnly200AsSuccess() throws Exception {
        // The general client counts only 200 as success: 201 goes to failed for GET, POST and
        // multipart alike. An unreachable base makes httpGet throw IOException instead of calling
        // back, and ok stays at the first four results.
        org.selmevia.general.thematrix.net.MxApiClient client = new org.selmevia.general.thematrix.net.MxApiClient();
        client.setApiBase(base);
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "a b");
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("sid", "x");
        client.httpGet("list", params, into(ok), into(failed), cookies);
        assertEquals("GET q=a+b | sid=x | null | ", last(ok));
        assertEquals("abc", ((HashMap<?, ?>) ok.get(0).get("cookies")).get("sid"));
        assertEquals("YQ==", ((HashMap<?, ?>) ok.get(0).get("cookies")).get("token"));
        HashMap<String, Object> form = new HashMap<>();
        form.put("ids", new Object[]{1, 2});
        client.httpPost("form", form, into(ok), into(failed), null);
        assertTrue(last(ok).endsWith("| ids[]=1&ids[]=2"));
        client.httpPost("json", "{\"a\":1}", into(ok), into(failed), null);
        assertTrue(last(ok).endsWith("| application/json | {\"a\":1}"));
        File file = File.createTempFile("note", ".txt");
        HashMap<String, String> files = new HashMap<>();
        files.put("attachment", file.getPath());
        client.multiPartPost("up", params, files, into(ok), into(failed));
        assertTrue(last(ok).matches(".*name=\"q\".*a b.*name=\"attachment\"; filename=\"note.*"));
        assertEquals(0, failed.size());

        client.httpGet("status/201", null, into(ok), into(failed), null);
        client.httpPost("status/201", "{}", into(ok), into(failed), null);
        client.multiPartPost("status/201", params, new HashMap<>(), into(ok), into(failed));
        assertEquals(201, failed.get(0).get("status"));
        assertEquals(3, failed.size());
        client.setApiBase("http://127.0.0.1:1");
        assertThrows(IOException.class, () -> client.httpGet("x", null, into(ok), into(failed), null));
        assertEquals(4, ok.size());
    }
}
