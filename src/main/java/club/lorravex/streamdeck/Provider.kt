package club.lorravex.streamdeck

import org.json.JSONArray
import org.json.JSONObject

/** One provider strategy. */
abstract class Provider(val p: JSONObject) {
    /**
     * Defaults to true. A missing key, or a value optBoolean cannot read, enables trust-all TLS.
     * Only a value read as false disables it.
     */
    val insecure: Boolean get() = !p.has("insecure") || p.optBoolean("insecure", true)
    abstract fun connect(): JSONObject           // { name, status, expires, tariff }
    abstract fun live(): JSONObject              // { groups: [...], channels: [...] }
    abstract fun epg(id: String): JSONArray

    /** Bulk EPG as a map, where the provider supports it; null otherwise. */
    open fun epgAll(): Map<String, JSONArray>? = null
    abstract fun headers(): Map<String, String>

    // ── VOD / Series (optional; default to empty) ──
    open fun vodCategories(kind: String): JSONArray = JSONArray()
    open fun vodList(kind: String, cat: String, page: Int, q: String): JSONObject =
        jo("items" to JSONArray(), "total" to 0, "perPage" to 1)
    open fun seriesInfo(id: String, kind: String, cmd: String, list: List<String>): JSONObject =
        jo("episodes" to JSONArray())

    // Plain forms of the JSON helpers in Net.kt, for the provider classes.
    protected fun s(o: JSONObject, k: String) = o.s(k)
    protected fun isTrue(o: JSONObject, k: String) = o.isTrue(k)
    protected fun objs(a: JSONArray) = a.objs()
}
