/*
 * Hosts an embedded browser where the user signs in to the Noor portal, then injects reader
 * scripts and returns what the page reports as the activity result. onCreate configures the
 * WebView, registers the RuqiNative message listener and a document-start script limited to
 * ORIGINS, and loads the first entry URL. The WebViewClient moves on to later entry URLs when a
 * main-frame load fails before any login page has loaded cleanly. Pressing the button runs start,
 * and the page then posts JSON messages that onFromPage routes to status text, an error reset, or
 * deliver. The flags running, finishedOnce, entryIx, entrySettled and navFailed are shared across
 * these callbacks, and signOutNoor resets them before loading the first entry again.
 */
package sa.nordelor.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.util.Locale

/**
 * رقّي — استيراد البيانات من نور داخل متصفّح مدمج.
 *
 * الجلسة تُستمد من ملفات تعريف الارتباط (CookieManager)، والصفحة ترسل
 * التقدّم والنتيجة عبر جسر RuqiNative.
 */
class NoorImportActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var status: TextView
    private lateinit var host: TextView
    private lateinit var go: Button
    /**
     * Set from start until an error message or sign-out; while it is true, further button presses
     * are ignored.
     */
    private var running = false

    /**
     * Tried in order by onReceivedError, with entryIx pointing at the one currently loading.
     */
    private val NOOR_ENTRIES = listOf(
        "https://noor.moe.gov.sa/Noor/EduWaveLanding/Home.aspx",
        "https://noor.moe.gov.sa/Noor/login.aspx",
        "https://noor.moe.gov.sa/",
    )
    /**
     * Only pages from this origin can post to the bridge or receive the document-start script.
     */
    private val ORIGINS = setOf("https://noor.moe.gov.sa")

    // نطاقات نور/نفاذ المسموحة أثناء الدخول
    private val NAV_HOSTS = setOf("noor.moe.gov.sa", "iam.gov.sa", "www.iam.gov.sa", "nafath.sa", "www.nafath.sa")
    /**
     * Accepts the listed hosts exactly and any host ending in either suffix, so a subdomain passes
     * but a host that only contains the suffix mid-string does not.
     */
    private fun navOk(h: String): Boolean =
        h in NAV_HOSTS || h.endsWith(".moe.gov.sa") || h.endsWith(".iam.gov.sa")
    private var entryIx = 0
    private var entrySettled = false   // بمجرّد تحميل صفحة دخول سليمة لا نعيد المحاولة
    /**
     * Set by a main-frame error and cleared at each page start, so onPageFinished never treats an
     * error page as a settled entry.
     */
    private var navFailed = false
    // منع تسليم النتيجة مرّتين
    private var finishedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_noor)

        web = findViewById(R.id.noorWeb)
        status = findViewById(R.id.noorStatus)
        host = findViewById(R.id.noorHost)
        go = findViewById(R.id.noorGo)

        // إدراج أشرطة النظام
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.noorRoot)) { v, insets ->
            val i = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding the root by the system-bar insets keeps the browser and controls out from
            // under the status and navigation bars.
            v.setPadding(i.left, i.top, i.right, i.bottom)
            insets
        }

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.javaScriptCanOpenWindowsAutomatically = false
        s.setSupportMultipleWindows(false)
        s.mediaPlaybackRequiresUserGesture = true
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView as well, so cookies set from the other
        // allowed hosts are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        status.text = getString(R.string.noor_login_first)
        // جسر نور: الصفحة ترسل تقدّماً/تسليماً/خطأ عبر postMessage
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The listener only fires for ORIGINS; a null body becomes an empty string, which
            // onFromPage fails to parse and drops.
            WebViewCompat.addWebMessageListener(web, "RuqiNative", ORIGINS) { _, message, _, _, _ ->
                onFromPage(message.data ?: "")
            }
        } else {
            // Without the listener no result can come back, so the import button is disabled.
            status.text = getString(R.string.noor_old_webview)
            go.isEnabled = false
        }

        // سكربت يُحقن عند بدء كل مستند من نور
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // If this feature is missing, the boot script is not injected and no message is shown.
            WebViewCompat.addDocumentStartJavaScript(web, assetText("ruqi-boot.js"), ORIGINS)
        }

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, fav: Bitmap?) {
                // Clearing navFailed here means only an error in the current navigation can block
                // settling.
                navFailed = false; showHost(url); super.onPageStarted(view, url, fav)
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                super.onReceivedError(view, req, err)
                if (req.isForMainFrame) {
                    navFailed = true
                    val h = req.url.host
                    // Retries only for allowed hosts and only before any entry has finished
                    // cleanly; with three entries, failures move entryIx from 0 to 1 to 2, and a
                    // third failure shows the failed message.
                    if (h != null && navOk(h) && !entrySettled) {
                        if (entryIx + 1 < NOOR_ENTRIES.size) {
                            status.text = getString(R.string.noor_entry_retry)
                            // Pre-increment advances entryIx before indexing, so the next entry is
                            // the one loaded.
                            view.loadUrl(NOOR_ENTRIES[++entryIx])
                        } else {
                            status.text = getString(R.string.noor_entry_failed)
                        }
                    }
                }
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                showHost(url); super.doUpdateVisitedHistory(view, url, isReload)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!navFailed) {
                    val h = try { Uri.parse(url).host ?: "" } catch (e: Exception) { "" }
                    // Once an allowed host finishes without error, entrySettled stops later errors
                    // from restarting the entry sequence.
                    if (h.isNotEmpty() && navOk(h)) entrySettled = true
                }
                showHost(url); super.onPageFinished(view, url)
            }

            // أي رابط ليس http/https → تطبيق خارجي
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val scheme = (req.url.scheme ?: "").lowercase(Locale.US)
                // Lowercasing with Locale.US makes a mixed-case scheme compare correctly whatever
                // the device locale.
                if (scheme != "http" && scheme != "https") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, req.url))
                    } catch (e: Exception) {
                        status.text = getString(R.string.noor_no_app)
                    }
                    return true   // ألغِ تحميلها داخل الواجهة
                }
                return false       // http(s) ضمن المتصفّح
            }
        }

        go.setOnClickListener { start() }
        findViewById<View>(R.id.noorMenu).setOnClickListener { noorMenu(it) }
        loadEntry()
    }

    private fun loadEntry() {
        // All entry flags are reset, so a fresh start, including one after sign-out, can try every
        // entry again.
        entryIx = 0; entrySettled = false; navFailed = false
        web.loadUrl(NOOR_ENTRIES[0])
    }

    /** خيارات نور: حذف الجلسة المحفوظة (خروج من حساب نور، لا من حسابنا). */
    private fun noorMenu(anchor: View) {
        val pop = PopupMenu(this, anchor)
        // The item id is never checked, since any click on this menu signs out.
        pop.menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, getString(R.string.noor_signout))
        pop.setOnMenuItemClickListener { signOutNoor(); true }
        pop.show()
    }

    /**
     * حذف جلسة نور/نفاذ: امسح ملفات تعريف الارتباط لنطاقاتهم (بالمسار، ثم
     * بالمجال أيضاً)، ثم أعد الضبط وامسح التاريخ وابدأ الدخول من جديد.
     */
    private fun signOutNoor() {
        val cm = CookieManager.getInstance()
        for (u in SESSION_URLS) {
            // getCookie returns name=value pairs joined by semicolons; null means nothing is
            // stored for that URL, so it is skipped.
            val cookies = cm.getCookie(u) ?: continue
            val dom = try { Uri.parse(u).host } catch (e: Exception) { null }
            for (pair in cookies.split(";")) {
                val name = pair.substringBefore("=").trim()
                if (name.isEmpty()) continue
                // Each cookie is expired twice, host-only and with an explicit Domain, because a
                // cookie is only overwritten by one with the same domain attribute.
                cm.setCookie(u, "$name=; Max-Age=0; Path=/")
                if (!dom.isNullOrEmpty()) cm.setCookie(u, "$name=; Max-Age=0; Path=/; Domain=$dom")
            }
        }
        // Flushing writes the expirations to storage before the login page reloads.
        cm.flush()
        // أعد الضبط
        running = false; finishedOnce = false
        go.isEnabled = true; go.text = getString(R.string.noor_go)
        status.text = getString(R.string.noor_signed_out)
        // Clearing history keeps back navigation from returning to pages of the old session.
        web.clearHistory()
        loadEntry()
    }

    /**
     * Although declared below its use, this is initialised when the object is constructed, so it
     * is ready before signOutNoor can run.
     */
    private val SESSION_URLS = listOf(
        "https://noor.moe.gov.sa", "https://iam.gov.sa", "https://www.iam.gov.sa",
        "https://nafath.sa", "https://www.nafath.sa",
    )

    /** زر الاستيراد: يحقن القارئ ثم سكربت التشغيل في الصفحة. */
    private fun start() {
        if (running) return
        running = true
        go.isEnabled = false; go.text = getString(R.string.noor_reading)
        status.text = getString(R.string.noor_started)
        // Both scripts are evaluated in this order on the current page with no result callback;
        // outcomes arrive only through the bridge.
        web.evaluateJavascript(assetText("ruqi-reader.js"), null)
        web.evaluateJavascript(assetText("ruqi-run.js"), null)
    }

    /** رسالة واردة من الصفحة عبر الجسر. */
    private fun onFromPage(raw: String) {
        // Malformed JSON is dropped silently, and a missing or unknown t value matches no branch
        // and is ignored.
        val o = try { JSONObject(raw) } catch (e: Exception) { return }
        when (o.optString("t")) {
            "done" -> deliver(o)
            "error" -> {
                // An error re-enables the button with retry text; an empty msg falls back to the
                // generic failure string.
                running = false; go.isEnabled = true; go.text = getString(R.string.noor_retry)
                status.text = o.optString("msg").ifEmpty { getString(R.string.noor_failed) }
            }
            "progress" -> status.text = o.optString("step")
        }
    }

    /** التسليم: يعيد قيمة box نتيجةً للنشاط ويغلقه، مرّة واحدة فقط. */
    private fun deliver(o: JSONObject) {
        if (finishedOnce) return
        finishedOnce = true
        // optString gives an empty string when box is absent, so a result is still returned in
        // that case.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, o.optString("box")))
        finish()
    }

    companion object {
        /**
         * Key under which deliver puts the box string in the result intent.
         */
        const val EXTRA_RESULT = "rq_rosters"
    }

    /** يُظهر نطاق الصفحة الحالية مع قفل لـ HTTPS. */
    private fun showHost(url: String?) {
        val u = try { Uri.parse(url ?: "") } catch (e: Exception) { null }
        val h = u?.host
        // Null, unparseable or hostless URLs clear the label.
        if (h.isNullOrEmpty()) { host.text = ""; return }
        // One prefix marks https pages and another marks every other scheme, including plain http.
        val lock = if (u.scheme == "https") "\uD83D\uDD12  " else "\u26A0\uFE0F  "
        host.text = lock + h
    }

    /**
     * Reads the whole asset as text and closes the reader; opening a missing asset throws.
     */
    private fun assetText(name: String): String =
        assets.open(name).bufferedReader().use { it.readText() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the browser history first and leaves the activity only when none is
        // left.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Flushing writes the session cookies to storage so a later visit can reuse them; any
        // failure is ignored.
        try { CookieManager.getInstance().flush() } catch (e: Exception) { /* ignore */ }
        super.onDestroy()
    }
}
