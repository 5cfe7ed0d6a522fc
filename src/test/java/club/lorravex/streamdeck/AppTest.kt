/*
 * Before each test, this harness starts ProviderStub on a free loopback port from
 * stubs/catalogue.json and builds MainActivity with Robolectric, which starts its server. It takes
 * the server's base address from the URL the activity's WebView loaded. After each test it
 * destroys the activity and stops ProviderStub. Tests reach the server only through call and post,
 * and make profiles with stalker, xtream and m3u, whose defaults point at ProviderStub's matching
 * endpoints.
 */
package club.lorravex.streamdeck

import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ProviderStub

/** The address that the activity's WebView loaded. */
fun loadedUrl(activity: MainActivity): String =
    shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl

/** MainActivity as Robolectric starts it, reached over HTTP at the address its WebView loaded; beside it, the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The whole body is read before the response closes, so body, obj and arr can be called any
     * number of times. Keeping the raw bytes lets binary stream replies be measured.
     */
    class Reply(val code: Int, val bytes: ByteArray, val headers: okhttp3.Headers) {
        /**
         * String(bytes) decodes with the platform's default charset.
         */
        val body get() = String(bytes)
        fun obj() = JSONObject(body)
        fun arr() = JSONArray(body)
    }

    lateinit var app: ActivityController<MainActivity>
    lateinit var base: String
    lateinit var stub: ProviderStub
    lateinit var stubUrl: String
    private val http = OkHttpClient()

    @Before
    fun startApp() {
        // The path is relative to the working directory, so tests must run from the folder that
        // holds stubs/.
        stub = ProviderStub(JSONObject(File("stubs/catalogue.json").readText())).also { it.start() }
        stubUrl = "http://127.0.0.1:${stub.listeningPort}"
        // setup() runs create, start and resume, so onCreate has already started the server and
        // loaded the page when the next line reads it.
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The trailing slash is dropped so that paths beginning with / can be appended directly.
        base = loadedUrl(app.get()).trimEnd('/')
    }

    @After
    fun stopApp() {
        // destroy runs onDestroy, which stops the server before ProviderStub goes down.
        app.destroy()
        stub.stop()
    }

    fun call(path: String, method: String = "GET", body: JSONObject? = null, headers: Map<String, String> = emptyMap()): Reply {
        // Full URLs are used as given, and relative ones such as /proxy addresses are put after
        // base.
        val req = Request.Builder().url(if (path.startsWith("http")) path else base + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        // The call is synchronous and the status is not checked, so error replies come back as a
        // Reply for the test to assert on.
        return http.newCall(req).execute().use { Reply(it.code, it.body!!.bytes(), it.headers) }
    }

    fun post(path: String, body: JSONObject) = call(path, "POST", body)

    /** The upstream address behind a /proxy address. */
    fun target(proxy: String) = String(java.util.Base64.getUrlDecoder().decode(Regex("u=([^&]+)").find(proxy)!!.groupValues[1]))

    /** Saves a profile and returns its id. */
    fun profile(vararg fields: Pair<String, Any?>): String {
        val r = post("/api/profiles", jo(*fields))
        // A refused profile fails the test with the server's own reason, through check's
        // IllegalStateException.
        check(r.code == 200) { r.body }
        return r.obj().getString("id")
    }

    fun stalker(url: String = "$stubUrl/stalker_portal/c/", mac: String = "00:1A:79:00:00:01") =
        profile("name" to "Portal", "type" to "stalker", "url" to url, "mac" to mac)
    fun xtream(url: String = stubUrl, password: String = "demo123") =
        profile("name" to "Xtream", "type" to "xtream", "url" to url, "login" to "demo", "password" to password)
    fun m3u(url: String = "$stubUrl/playlist.m3u") = profile("name" to "Playlist", "type" to "m3u", "url" to url)

    /** A token from the parental PIN, set here to 1234. */
    fun unlock(): String {
        // The result of set is ignored. The token then goes in u to reach adult content.
        post("/api/pin/set", jo("pin" to "1234"))
        return post("/api/pin/verify", jo("pin" to "1234")).obj().getString("token")
    }
}
