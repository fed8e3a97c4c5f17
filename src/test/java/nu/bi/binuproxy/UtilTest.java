/*
 * Checks the contracts of the Util helpers that other code depends on: number parsing with a
 * fallback, map lookup with a default, reading a raw resource, JSON string escaping, list
 * formatting and host extraction. Robolectric supplies the application context that the resource
 * read needs.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void helpersFollowTheirRules() {
        assertEquals(12, Util.parseIntOrDefault("12", 3));
        // Text that cannot be parsed and null text both return the supplied default, 3, rather
        // than throwing.
        assertEquals(3, Util.parseIntOrDefault("twelve", 3));
        assertEquals(3, Util.parseIntOrDefault(null, 3));

        Map<String, Integer> map = Collections.singletonMap("a", 1);
        assertEquals(Integer.valueOf(1), Util.getOrDefault(map, "a", 0));
        assertEquals(Integer.valueOf(0), Util.getOrDefault(map, "b", 0));

        // R.raw.net_error_t resolves only through a real application context, which is why the
        // test runs under Robolectric.
        assertTrue(Util.readRawResource(RuntimeEnvironment.getApplication(), R.raw.net_error_t).contains("Network error"));
        // The input is say "hi" followed by a newline. The result gains surrounding quotes, each
        // inner quote becomes \" and the newline becomes \n, so the whole value can be dropped
        // straight into JSON.
        assertEquals("\"say \\\"hi\\\"\\n\"", Util.escapeJson("say \"hi\"\n"));
        assertEquals("[1,2]", Util.joinList(Arrays.asList(1, 2)));
        // An empty list still gives brackets. Items are joined with bare commas, so 1 and 2 give
        // [1,2] with no spaces.
        assertEquals("[]", Util.joinList(Collections.emptyList()));

        // Only the host is kept: the scheme, the :8080 port and the path are all dropped.
        assertEquals("example.test", Util.extractHost("http://example.test:8080/page"));
        // Text that does not parse as a URL gives an empty string, while null input on the next
        // line gives null, so callers must handle both results.
        assertEquals("", Util.extractHost("not a url"));
        assertNull(Util.extractHost(null));
    }
}
