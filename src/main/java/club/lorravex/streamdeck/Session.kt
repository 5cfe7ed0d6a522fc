package club.lorravex.streamdeck

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Session(val impl: Provider, val info: JSONObject) {
    /** Per-session in-memory cache. */
    val cache = ConcurrentHashMap<String, Any>()
    /** Per-channel guide cache. */
    val epgCache = ConcurrentHashMap<String, Pair<Long, JSONArray>>()
    @Volatile
    var epgAllTried = false
    /** Content IDs flagged as adult. */
    val adultVod: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
}
