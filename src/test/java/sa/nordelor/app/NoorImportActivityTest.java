/*
 * Drives NoorImportActivity under Robolectric, with the WebViewStandIn shadows recording the
 * message listener and document-start script that the screen registers on its WebView. Each test
 * starts from a freshly built activity. It then acts on it by calling the installed
 * WebViewClient's callbacks directly, clicking views, or posting page messages through
 * WebViewStandIn.post. It checks the status and host labels, the import button, the last loaded
 * URL and the activity's result. setUp clears the shared static state before open(), so no test
 * sees another test's listener or feature switch.
 */
package sa.nordelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Config installs the WebViewStandIn shadows, so the activity's WebViewFeature and
 * WebViewCompat calls are answered and recorded there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewStandIn.Feature.class, WebViewStandIn.Compat.class})
public class NoorImportActivityTest {
    // Only this origin is given to the listener and boot script, and WebViewStandIn.post drops
    // messages from any other origin.
    static final String NOOR = "https://noor.moe.gov.sa";
    // The first URL the screen loads, and the first entry of its fallback chain.
    static final String ENTRY = NOOR + "/Noor/EduWaveLanding/Home.aspx";

    // Kept so a test can drive the lifecycle further, as leavingFlushesTheCookies does.
    ActivityController<NoorImportActivity> controller;
    NoorImportActivity act;
    WebView web;
    TextView status;
    TextView host;
    Button go;

    @Before
    public void setUp() {
        // Must run before open(), because the shadows' statics outlive each test and the activity
        // registers its listener during setup.
        WebViewStandIn.reset();
        open();
    }

    // Builds and resumes a new activity and looks up the views the tests read; a test calls it
    // again after changing WebViewStandIn.supported.
    void open() {
        controller = Robolectric.buildActivity(NoorImportActivity.class).setup();
        act = controller.get();
        web = act.findViewById(R.id.noorWeb);
        status = act.findViewById(R.id.noorStatus);
        host = act.findViewById(R.id.noorHost);
        go = act.findViewById(R.id.noorGo);
    }

    String text(int id) {
        return act.getString(id);
    }

    // Tests call this client's callbacks directly in place of real navigation.
    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    // A minimal GET request whose only varying parts are the URL and main-frame flag, the two
    // inputs the error and link handling depend on.
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // One shared load failure used in every onReceivedError call; its code and text are never
    // checked.
    static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void opensTheSignInPage() throws Exception {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertEquals("RuqiNative", WebViewStandIn.listenerName);
        assertEquals(Set.of(NOOR), WebViewStandIn.listenerOrigins);
        // The boot script must equal the asset text exactly, so edits to ruqi-boot.js need no
        // change here.
        assertEquals(PageScriptsTest.asset("ruqi-boot.js"), WebViewStandIn.bootScript);
        assertEquals(Set.of(NOOR), WebViewStandIn.bootOrigins);
        assertEquals(text(R.string.noor_login_first), status.getText().toString());
        assertEquals(ENTRY, lastUrl());

        View root = act.findViewById(R.id.noorRoot);
        // The left, top, right and bottom insets are 1, 24, 3 and 48; only the top 24 and bottom
        // 48 are checked against the root's padding.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }

    @Test
    public void oldWebViewSaysWhyTheButtonIsOff() {
        // Set before open() so the new activity sees every feature as unsupported while it sets
        // up.
        WebViewStandIn.supported = false;
        open();
        assertFalse(go.isEnabled());
        assertEquals(text(R.string.noor_old_webview), status.getText().toString());
    }

    @Test
    public void addressLabelShowsTheHostAndWhetherItIsSecure() {
        client().onPageStarted(web, ENTRY, null);
        // An https page gets one mark before its host and an http page another, while about:blank
        // empties the label; each of the three callbacks updates it.
        assertEquals("\uD83D\uDD12  noor.moe.gov.sa", host.getText().toString());
        client().onPageFinished(web, "http://nafath.sa/login");
        assertEquals("\u26A0\uFE0F  nafath.sa", host.getText().toString());
        client().doUpdateVisitedHistory(web, "about:blank", false);
        assertEquals("", host.getText().toString());
    }

    @Test
    public void failedEntriesMoveOnToTheNextOne() {
        // A main-frame error off Noor and a subresource error on Noor both leave the page and
        // status alone.
        client().onReceivedError(web, request("https://cdn.example.com/", true), ERROR);
        client().onReceivedError(web, request(NOOR + "/Noor/app.js", false), ERROR);
        assertEquals(ENTRY, lastUrl());
        assertEquals(text(R.string.noor_login_first), status.getText().toString());

        // The chain runs from the entry page to login.aspx with the retry text, then to the site
        // root; a failure there stays put with the failed text.
        client().onReceivedError(web, request(ENTRY, true), ERROR);
        assertEquals(NOOR + "/Noor/login.aspx", lastUrl());
        assertEquals(text(R.string.noor_entry_retry), status.getText().toString());
        // the error page that follows is no clean login page
        client().onPageFinished(web, NOOR + "/Noor/login.aspx");
        client().onReceivedError(web, request(NOOR + "/Noor/login.aspx", true), ERROR);
        assertEquals(NOOR + "/", lastUrl());
        client().onReceivedError(web, request(NOOR + "/", true), ERROR);
        assertEquals(NOOR + "/", lastUrl());
        assertEquals(text(R.string.noor_entry_failed), status.getText().toString());
    }

    @Test
    public void noRetryOnceALoginPageLoaded() {
        // Once the entry page has started and finished cleanly, a later main-frame failure
        // elsewhere triggers no fallback.
        client().onPageStarted(web, ENTRY, null);
        client().onPageFinished(web, ENTRY);
        client().onReceivedError(web, request("https://www.iam.gov.sa/authservice", true), ERROR);
        assertEquals(ENTRY, lastUrl());
        assertEquals(text(R.string.noor_login_first), status.getText().toString());
    }

    @Test
    public void linksOutsideHttpOpenAnotherApp() {
        // A Noor https link stays in the WebView: the method returns false and starts nothing.
        assertFalse(client().shouldOverrideUrlLoading(web, request(NOOR + "/Noor/help.aspx", true)));
        assertNull(shadowOf(act).getNextStartedActivity());

        // A non-http scheme goes out as an ACTION_VIEW intent with the same URL, and the WebView
        // stays where it was.
        assertTrue(client().shouldOverrideUrlLoading(web, request("mailto:help@moe.gov.sa", true)));
        Intent sent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("mailto:help@moe.gov.sa", sent.getDataString());
        assertEquals(ENTRY, lastUrl());

        // Makes Robolectric refuse activities no app handles, so the upper-case tel link reaches
        // the no-app status.
        shadowOf(act.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web, request("TEL:920033988", true)));
        assertEquals(text(R.string.noor_no_app), status.getText().toString());
    }

    @Test
    public void importButtonRunsTheReaderOnce() throws Exception {
        go.performClick();
        assertEquals(PageScriptsTest.asset("ruqi-run.js"), shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(go.isEnabled());
        assertEquals(text(R.string.noor_reading), go.getText().toString());
        assertEquals(text(R.string.noor_started), status.getText().toString());

        WebViewStandIn.post(NOOR, "{\"t\":\"progress\",\"step\":\"فصل 1\"}");
        // The second click must leave the progress step in place, not write the started text
        // again.
        go.performClick();
        assertEquals("فصل 1", status.getText().toString());
    }

    @Test
    public void pageReportsReachTheScreen() {
        go.performClick();
        // None of these changes the status: the foreign origin is dropped, and the unparsable JSON
        // and unknown type are ignored.
        WebViewStandIn.post("https://evil.example", "{\"t\":\"progress\",\"step\":\"x\"}");
        WebViewStandIn.post(NOOR, "{not json");
        WebViewStandIn.post(NOOR, "{\"t\":\"other\",\"step\":\"x\"}");
        assertEquals(text(R.string.noor_started), status.getText().toString());

        // An empty msg shows the generic failed text and re-enables the button as a retry; a
        // non-empty msg is shown as it is.
        WebViewStandIn.post(NOOR, "{\"t\":\"error\",\"msg\":\"\"}");
        assertTrue(go.isEnabled());
        assertEquals(text(R.string.noor_retry), go.getText().toString());
        assertEquals(text(R.string.noor_failed), status.getText().toString());
        WebViewStandIn.post(NOOR, "{\"t\":\"error\",\"msg\":\"لا فصول\"}");
        assertEquals("لا فصول", status.getText().toString());

        // The first done message finishes the activity with RESULT_OK and its box as EXTRA_RESULT;
        // the second does not replace it.
        WebViewStandIn.post(NOOR, "{\"t\":\"done\",\"box\":\"[1]\"}");
        WebViewStandIn.post(NOOR, "{\"t\":\"done\",\"box\":\"[2]\"}");
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("[1]", shadowOf(act).getResultIntent().getStringExtra(NoorImportActivity.EXTRA_RESULT));
    }

    @Test
    public void signOutForgetsTheNoorSession() {
        // Gives sign-out a session cookie to clear and a busy button to reset.
        CookieManager.getInstance().setCookie(NOOR, "ASP.NET_SessionId=abc123");
        go.performClick();
        web.loadUrl(NOOR + "/Noor/Classes.aspx");

        act.findViewById(R.id.noorMenu).performClick();
        // AppCompat's PopupMenu shows its items in a list in a popup window
        ListView items = (ListView) shadowOf(act.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(text(R.string.noor_signout), ((MenuItem) items.getAdapter().getItem(0)).getTitle().toString());
        // Choosing the first item must drop the cookie, reset the button and status, clear history
        // and reload the entry page.
        items.performItemClick(null, 0, 0);

        assertFalse(CookieManager.getInstance().getCookie(NOOR).contains("abc123"));
        assertTrue(go.isEnabled());
        assertEquals(text(R.string.noor_go), go.getText().toString());
        assertEquals(text(R.string.noor_signed_out), status.getText().toString());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals(ENTRY, lastUrl());
    }

    @Test
    public void backStepsThroughTheBrowserFirst() {
        // Back steps back in the WebView while it can, and finishes the activity only when it
        // cannot.
        shadowOf(web).setCanGoBack(true);
        act.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(act.isFinishing());
        shadowOf(web).setCanGoBack(false);
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void leavingFlushesTheCookies() {
        int[] flushes = {0};
        // Swaps the instance ShadowCookieManager hands out for one that counts flush calls.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void flush() { flushes[0]++; }
        });
        // Pause, stop and destroy together must flush exactly once.
        controller.pause().stop().destroy();
        assertEquals(1, flushes[0]);
    }
}
