/*
 * Wraps OkHttp for provider requests and adds small org.json helpers. open picks either the base
 * client or a lazily built variant that replaces certificate and hostname checking. It copies that
 * client with per-call timeouts, runs the request synchronously and turns any thrown exception
 * into a NetError with a readable message. getJSON and getJSONAny build on open and close the
 * response after reading its body.
 */
package club.lorravex.streamdeck

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.URI
import java.net.UnknownHostException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Shared OkHttp client: redirects on, optional trust-all TLS. */
object Net {
    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    private val base: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).followRedirects(true).followSslRedirects(true)
        .retryOnConnectionFailure(true).build()

    /**
     * Built on the first insecure request and reused after that, starting from the base client's
     * settings.
     */
    private val insecure: OkHttpClient by lazy {
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), SecureRandom()) }
        base.newBuilder().sslSocketFactory(ctx.socketFactory, trustAll).hostnameVerifier { _, _ -> true }.build()
    }

    /**
     * The caller must close the returned Response; a non-2xx status comes back as a normal
     * response, and only transport failures throw.
     */
    fun open(url: String, headers: Map<String, String>, insecureTls: Boolean, timeoutSec: Long = 20, stream: Boolean = false): Response {
        val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        val client = (if (insecureTls) insecure else base).newBuilder().apply {
            // Streams get a 60 s read timeout and no call timeout, so a long transfer is not cut
            // off; other calls cap both each read and the whole call at timeoutSec.
            if (stream) readTimeout(60, TimeUnit.SECONDS)
            else readTimeout(timeoutSec, TimeUnit.SECONDS).callTimeout(timeoutSec, TimeUnit.SECONDS)
        }.build()
        return try {
            client.newCall(req).execute()
        } catch (e: Exception) {
            // Translate raw OkHttp/JDK exceptions into friendly messages.
            var host = url
            try { URI(url).let { host = it.host + (if (it.port > 0) ":${it.port}" else "") } } catch (_: Exception) {}
            val m = e.message ?: ""
            val msg = when {
                // Cases are checked in order, so a SocketTimeoutException, which is an
                // InterruptedIOException, is reported as a timeout before the other cases.
                e is InterruptedIOException || (m.contains("timeout", ignoreCase = true)) ->
                    "Timed out after ${timeoutSec}s reaching $host"
                e is UnknownHostException ->
                    "Cannot reach $host: ENOTFOUND — host name not found (check the portal URL)"
                e is ConnectException ->
                    "Cannot reach $host: ECONNREFUSED — connection refused (wrong port or server down)"
                e is SSLException ->
                    "Cannot reach $host: bad HTTPS certificate (${e.message})"
                else -> "Cannot reach $host: ${e.message ?: e.javaClass.simpleName}"
            }
            throw NetError(msg)
        }
    }

    fun getJSON(url: String, headers: Map<String, String>, insecureTls: Boolean, timeoutSec: Long = 20): JSONObject =
        open(url, headers, insecureTls, timeoutSec).use { r ->
            val s = r.body?.string() ?: ""
            // When the body is not a JSON object, only its first 120 characters go into the error.
            try { JSONObject(s) } catch (e: Exception) { throw NetError("Non-JSON response (HTTP ${r.code}): ${s.take(120)}") }
        }

    /** JSON that may be an object {..} or an array [..]. */
    fun getJSONAny(url: String, headers: Map<String, String>, insecureTls: Boolean, timeoutSec: Long = 20): Any =
        open(url, headers, insecureTls, timeoutSec).use { r ->
            val s = (r.body?.string() ?: "").trim()
            // A leading [ after trimming selects JSONArray; anything else must parse as an object.
            try { if (s.startsWith("[")) JSONArray(s) else JSONObject(s) }
            catch (e: Exception) { throw NetError("Non-JSON response (HTTP ${r.code}): ${s.take(120)}") }
        }
}

/** String value of a key; "" when missing or JSON null. */
fun JSONObject.s(k: String): String {
    val o = opt(k)
    // Explicit nulls come back from opt as JSONObject.NULL, so they are checked separately;
    // numbers and booleans go through toString, e.g. 5 gives "5".
    return if (o != null && o != JSONObject.NULL) o.toString() else ""
}

/** True for boolean true, "1" or "true". */
fun JSONObject.isTrue(k: String): Boolean {
    val o = opt(k)
    // A missing key gives null, whose Kotlin toString is "null", so the result is false; the
    // number 1 also counts, through toString.
    return o == true || o.toString() == "1" || o.toString() == "true"
}

/** Builds a JSONObject from pairs; null values become JSONObject.NULL. */
fun jo(vararg p: Pair<String, Any?>): JSONObject {
    val obj = JSONObject()
    // Putting a null value would remove the key, so null is stored as JSONObject.NULL to keep it.
    for ((k, v) in p) obj.put(k, v ?: JSONObject.NULL)
    return obj
}

/**
 * Copies any iterable, such as a map's values, into a JSONArray in iteration order.
 */
fun ja(items: Iterable<Any?>): JSONArray {
    val arr = JSONArray()
    for (o in items) arr.put(o)
    return arr
}

/** The array's object elements, skipping anything that is not an object. */
fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
