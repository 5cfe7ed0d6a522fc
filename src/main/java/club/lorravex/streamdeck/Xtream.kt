/*
 * Maps an Xtream-style player_api.php service into common JSON shapes for account details, live
 * channels, short guides, VOD and series listings. Each request goes through api, which adds
 * login, password, any action and extras to base and fetches JSON, passing insecure and 45 to
 * Net.getJSONAny. Replies of an unexpected type become empty arrays through arr, so missing data
 * yields empty lists. link builds playback URLs from the same credentials without an API call.
 */
package club.lorravex.streamdeck

import org.json.JSONArray
import org.json.JSONObject

class Xtream(p: JSONObject) : Provider(p) {
    private val base: String = s(p,"url").replace(Regex("/(player_api|get|c|panel_api)\\.php.*$"), "").trimEnd('/')
    override fun headers() = mapOf("User-Agent" to s(p,"userAgent").ifEmpty { VLC_UA })

    private fun api(action: String?, extra: Map<String, Any> = emptyMap()): Any {
        // Insertion order keeps credentials first; an extra with the same key replaces the earlier
        // value.
        val q = linkedMapOf<String, Any>("username" to s(p,"login"), "password" to s(p,"password"))
        if (action != null) q["action"] = action
        q.putAll(extra)
        return Net.getJSONAny(base + "/player_api.php?" + query(q), headers(), insecure, 45)
    }
    private fun arr(a: Any?): JSONArray = a as? JSONArray ?: JSONArray()

    override fun connect(): JSONObject {
        // A call with no action returns account data; a reply without a user_info object counts as
        // failed authentication.
        val ui = (api(null) as? JSONObject)?.optJSONObject("user_info") ?: throw NetError("Authentication failed — check username/password")
        if (s(ui,"auth") == "0") throw NetError("Authentication failed — check username/password")
        // exp_date is read as epoch seconds; a missing or non-numeric value shows as Unlimited.
        val exp = s(ui,"exp_date").toLongOrNull()?.let {
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date(it * 1000))
        } ?: "Unlimited"
        return jo("name" to s(ui,"username"), "status" to s(ui,"status"), "expires" to exp,
            "tariff" to "${s(ui,"active_cons").ifEmpty { "0" }}/${s(ui,"max_connections").ifEmpty { "?" }} connections")
    }

    override fun live(): JSONObject {
        val cats = arr(api("get_live_categories"))
        val streams = arr(api("get_live_streams"))
        val groups = JSONArray()
        for (c in cats.objs()) groups.put(jo("id" to s(c,"category_id"), "name" to s(c,"category_name")))
        val channels = JSONArray()
        // Counts streams from 1 as a fallback number, so a third stream without a numeric num gets
        // 3.
        var i = 0
        // The guide key reuses stream_id, and archive is true unless tv_archive is empty or "0".
        for (stream in streams.objs()) {
            i++
            channels.put(jo("id" to s(stream,"stream_id"), "num" to (s(stream,"num").toIntOrNull() ?: i),
                "name" to s(stream,"name"), "group" to s(stream,"category_id"), "logo" to s(stream,"stream_icon"),
                "epg" to s(stream,"stream_id"), "archive" to (s(stream,"tv_archive").isNotEmpty() && s(stream,"tv_archive") != "0")))
        }
        return jo("groups" to groups, "channels" to channels)
    }

    /**
     * Credentials are URL-encoded but id is not; live uses the configured format (default m3u8),
     * any other kind uses ext (default mp4) under series or else movie.
     */
    fun link(id: String, kind: String = "live", ext: String = ""): String {
        val fmt = s(p,"format").ifEmpty { "m3u8" }
        val u = enc(s(p,"login")); val pw = enc(s(p,"password"))
        return if (kind == "live") "$base/live/$u/$pw/$id.$fmt"
        else "$base/${if (kind == "series") "series" else "movie"}/$u/$pw/$id.${ext.ifEmpty { "mp4" }}"
    }

    override fun epg(id: String): JSONArray {
        // Asks the server for 8 entries.
        val j = api("get_short_epg", mapOf("stream_id" to id, "limit" to 8))
        val out = JSONArray()
        for (e in (j as? JSONObject)?.optJSONArray("epg_listings")?.objs() ?: JSONArray().objs()) {
            // Unparseable timestamps become 0.
            out.put(jo("title" to decodeB64(s(e,"title")), "start" to (s(e,"start_timestamp").toLongOrNull() ?: 0L),
                "end" to (s(e,"stop_timestamp").toLongOrNull() ?: 0L), "desc" to decodeB64(s(e,"description"))))
        }
        return out
    }
    /**
     * Text that fails to decode is returned unchanged.
     */
    private fun decodeB64(s: String): String = try {
        String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), Charsets.UTF_8)
    } catch (_: Exception) { s }

    override fun vodCategories(kind: String): JSONArray {
        val cats = arr(api(if (kind == "series") "get_series_categories" else "get_vod_categories"))
        val out = JSONArray()
        for (c in cats.objs()) out.put(jo("id" to s(c,"category_id"), "name" to s(c,"category_name")))
        return out
    }

    override fun vodList(kind: String, cat: String, page: Int, q: String): JSONObject {
        // An empty or "*" category sends no category_id, so the whole catalogue is fetched.
        val params = if (cat.isNotEmpty() && cat != "*") mapOf("category_id" to cat) else emptyMap()
        // Search and paging run locally: the name filter ignores case, page is 1-based with 40 per
        // page, so page 2 holds filtered items 40 to 79, and total counts all filtered items.
        val all = arr(api(if (kind == "series") "get_series" else "get_vod_streams", params)).objs()
        val items = all.map { c ->
            if (kind == "series") jo("id" to s(c,"series_id"), "name" to s(c,"name"),
                "poster" to s(c,"cover"), "year" to s(c,"releaseDate").ifEmpty { s(c,"year") },
                "desc" to s(c,"plot"), "rating" to s(c,"rating"), "series" to true)
            else jo("id" to s(c,"stream_id"), "name" to s(c,"name"),
                "poster" to s(c,"stream_icon"), "year" to s(c,"year"),
                "rating" to s(c,"rating"), "ext" to s(c,"container_extension"))
        }.filter { q.isEmpty() || s(it,"name").contains(q, true) }
        val per = 40
        return jo("items" to ja(items.drop((page - 1) * per).take(per)), "total" to items.size, "perPage" to per)
    }

    override fun seriesInfo(id: String, kind: String, cmd: String, list: List<String>): JSONObject {
        val j = api("get_series_info", mapOf("series_id" to id)) as? JSONObject
        val eps = JSONArray()
        val episodes = j?.optJSONObject("episodes")
        // Season keys map to arrays; a non-numeric key becomes season 1, a non-array value is
        // skipped, and a missing episode_num gives 0.
        if (episodes != null) for (season in episodes.keys()) {
            for (e in episodes.optJSONArray(season)?.objs() ?: continue) {
                eps.put(jo("id" to s(e,"id"), "season" to (season.toIntOrNull() ?: 1),
                    "num" to (s(e,"episode_num").toIntOrNull() ?: 0), "title" to s(e,"title"),
                    "ext" to s(e,"container_extension")))
            }
        }
        return jo("episodes" to eps)
    }
}
