/*
 * Plain JUnit tests, without Robolectric, for the general library helpers: MxCollection lookups,
 * MxStringUtils joining and encoding, the text format of the debug Log, JSON parsing into ResPosts
 * and ApiResponse through GenericDeserializer, and TextReader.
 */
package org.selmevia.general.thematrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.norreren.net.ApiResponse;
import org.norreren.net.GenericDeserializer;
import org.norreren.net.TextReader;
import org.norreren.response.ResPosts;
import org.selmevia.general.thematrix.basic.MxCollection;
import org.selmevia.general.thematrix.basic.MxStringUtils;
import org.selmevia.general.thematrix.basic.TestUser;
import org.selmevia.general.thematrix.debug.Log;

public class GeneralLibraryTest {

    @Test
    public void collectionsMatchByEqualsOrReferenceAndStringsAppendOnceAndEncode() {
        MxCollection<String, Integer> collection = new MxCollection<>();
        // 2000 lies outside Integer's small-value cache, so boxed copies are distinct objects;
        // inList and inArray still match, so they compare with equals.
        assertTrue(collection.inList(2000, Arrays.asList(1, 2000)));
        assertTrue(collection.inArray(2000, new Integer[]{2000}));
        assertFalse(collection.inArray(2000, new Integer[0]));
        Integer value = 2000;
        HashMap<String, Integer> map = new HashMap<>();
        map.put("key", value);
        assertEquals("key", collection.getKeyByValue(value, map));
        // getKeyByValue finds the key only for the same instance: a new Integer(2000) is equal in
        // value but gets null.
        assertNull(collection.getKeyByValue(new Integer(2000), map));

        assertEquals("path/", MxStringUtils.appendIfNot("path", "/"));
        assertEquals("path/", MxStringUtils.appendIfNot("path/", "/"));
        // With true, both parts are trimmed before joining, so " a " and " b " give "ab".
        assertEquals("ab", MxStringUtils.appendIfNot(" a ", " b ", true));
        // encrypt and decrypt are inverses: "hi" and "aGk=" map to each other.
        assertEquals("aGk=", MxStringUtils.encrypt("hi"));
        assertEquals("hi", MxStringUtils.decrypt("aGk="));
    }

    @Test
    public void debugLogPrintsTextAsItIsAndObjectsAsJson() {
        TestUser user = new TestUser();
        user.name = "Aye";
        user.address = "Yangon";
        assertEquals("{\"name\":\"Aye\",\"address\":\"Yangon\"}", Log.toJson(user));
        // System.out is replaced to capture Log.d and put back in finally, so a failure inside Log
        // cannot leave later output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Log.d("user", user);
            Log.d("note", "plain");
        } finally {
            System.setOut(out);
        }
        // Tag and value are separated by "  :  ", strings are printed as they are and objects as
        // JSON; \r is removed so the line endings compare the same on any platform.
        assertEquals("user  :  {\"name\":\"Aye\",\"address\":\"Yangon\"}\nnote  :  plain", printed.toString().trim().replace("\r", ""));
    }

    @Test
    public void responsesAreParsedIntoTheirModelsAndTextIsReadWithoutBreaks() {
        // The snake_case key count_total fills getCountTotal, and a missing key leaves the list
        // null instead of empty.
        ResPosts page = new GenericDeserializer<>(ResPosts.class)
                .parse("{\"count\":1,\"count_total\":3,\"pages\":3,\"posts\":[{\"id\":5,\"title\":\"News\"}]}");
        assertEquals(3, page.getPages());
        assertEquals("News", page.getPosts().get(0).getTitle());
        ApiResponse response = new GenericDeserializer<>(ApiResponse.class).parse("{\"posts\":[{\"count_total\":2}]}");
        assertEquals(2, response.getPosts().get(0).getCountTotal());
        assertNull(new GenericDeserializer<>(ApiResponse.class).parse("{}").getPosts());
        // readText drops line breaks, so "a\nb" comes back as "ab".
        assertEquals("ab", TextReader.readText(new ByteArrayInputStream("a\nb".getBytes())));
    }
}
