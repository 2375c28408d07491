/*
 * Runs the three page scripts in HtmlUnit against a page and checks the messages they post to the
 * native object. run loads the URL and defines a RuqiNative object that captures posts. It then
 * executes the boot, reader and run assets in that order and returns every posted message, parsed,
 * in the order they were posted. The tests read the first and last of those messages.
 */
package sa.nordelor.app;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page scripts, run in a browser engine as the screen runs them on a Noor page. */
@RunWith(RobolectricTestRunner.class) // HtmlUnit's engine reads android.os.Build when android-all is there
public class PageScriptsTest {

    /** An asset's text as the screen reads it. */
    static String asset(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds src/main/assets.
        return Files.readString(Path.of("src/main/assets", name));
    }

    /** Boot at the document's start, then the reader and the run script; what went to RuqiNative. */
    static JSONArray run(String url) throws Exception {
        try (WebClient browser = new WebClient()) {
            HtmlPage page = browser.getPage(url);
            // Defined before any asset runs so that every postMessage call is captured, with each
            // string parsed back into an object.
            page.executeJavaScript("var posted = [], RuqiNative = { postMessage: function (s) { posted.push(JSON.parse(s)); } };");
            for (String script : new String[] {"ruqi-boot.js", "ruqi-reader.js", "ruqi-run.js"}) {
                page.executeJavaScript(asset(script));
            }
            // The captured array crosses back as one JSON string and is read with org.json.
            return new JSONArray(page.executeJavaScript("JSON.stringify(posted)").getJavaScriptResult().toString());
        }
    }

    @Test
    public void readsTheRostersThatThePageShows() throws Exception {
        JSONArray posted = run(Path.of("stubs/noor/roster.html").toUri().toString());
        assertEquals("progress", posted.getJSONObject(0).getString("t"));
        JSONObject done = posted.getJSONObject(posted.length() - 1);
        assertEquals("done", done.getString("t"));

        // box holds JSON text inside the done message, so it is parsed a second time.
        JSONArray classes = new JSONArray(done.getString("box"));
        assertEquals(2, classes.length());
        JSONObject first = classes.getJSONObject(0), second = classes.getJSONObject(1);
        assertEquals("الصف الأول المتوسط - فصل 1", first.getString("title"));
        assertEquals("[{\"name\":\"أحمد محمد العتيبي\",\"id\":\"1122334455\"},{\"name\":\"خالد سعد القحطاني\",\"id\":\"1099887766\"}]",
                first.getJSONArray("students").toString());
        assertEquals("الصف الثاني المتوسط - فصل 3", second.getString("title"));
        JSONArray students = second.getJSONArray("students");
        assertEquals(3, students.length());
        assertEquals("فهد علي الشهري", students.getJSONObject(0).getString("name"));
        // A student row without an id gives an object with no id key at all.
        assertFalse(students.getJSONObject(0).has("id"));
        assertEquals("2233445566", students.getJSONObject(2).getString("id"));
    }

    @Test
    public void aPageWithNoRosterIsAnError() throws Exception {
        // A blank page shows no roster, so the last post must be an error that carries some
        // message text.
        JSONArray posted = run("about:blank");
        JSONObject last = posted.getJSONObject(posted.length() - 1);
        assertEquals("error", last.getString("t"));
        assertFalse(last.getString("msg").isEmpty());
    }
}
