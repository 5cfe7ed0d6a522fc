/*
 * Provider stand-in for StreamDeck's tests and tries: NOT a real IPTV provider. One small server
 * plays the parts the app talks to: a Stalker (MAG) portal at /stalker_portal/server/load.php,
 * an Xtream server at /player_api.php with its /live, /movie and /series streams, an M3U playlist
 * at /playlist.m3u (?style=extgrp puts groups on #EXTGRP lines and names only in tvg-name), and
 * the stream host at /stream (HLS playlists, MPEG-TS segments and files, Range honoured).
 * Every answer is computed from a catalogue file (catalogue.json beside this file) and the
 * request. A series marked "flat" is listed by the portal with episode numbers only.
 * Start: see the README (main below takes the catalogue file and a port).
 */
package stubs

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ProviderStub(private val cat: JSONObject, port: Int = 0) : NanoHTTPD("127.0.0.1", port) {
    private val tokens = ConcurrentHashMap<String, String>()   // MAC -> latest handshake token
    private val rng = SecureRandom()

    private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private val accounts get() = list(cat.getJSONArray("accounts"))
    private val genres get() = list(cat.getJSONArray("genres"))
    private val channels get() = list(cat.getJSONArray("channels"))
    private fun section(kind: String) = cat.getJSONObject(if (kind == "series") "series" else "vod")
    private fun items(kind: String) = list(section(kind).getJSONArray("items"))
    private fun categories(kind: String) = list(section(kind).getJSONArray("categories"))
    private val films get() = items("vod")
    private val shows get() = items("series")

    // Seasons and episodes get ids made from their series' id: 801 -> season 8011 -> episode 801102.
    private fun seasons(show: JSONObject): List<JSONObject> {
        val s = show.getJSONArray("seasons")
        return (0 until s.length()).map { i ->
            val sid = show.getString("id") + (i + 1)
            val eps = s.getJSONArray(i)
            JSONObject().put("id", sid).put("number", i + 1).put("episodes", JSONArray((0 until eps.length()).map {
                JSONObject().put("id", sid + "%02d".format(it + 1)).put("number", it + 1).put("title", eps.getString(it))
            }))
        }
    }
    private fun episodes(show: JSONObject) = seasons(show).flatMap { list(it.getJSONArray("episodes")) }
    private fun isStream(id: String) = channels.any { it.getString("id") == id } ||
        films.any { it.getString("id") == id } || shows.any { s -> episodes(s).any { it.getString("id") == id } }

    // ---- programme guide: the catalogue's titles and lengths, repeated from midnight UTC ----
    private fun schedule(chId: String, from: Long, count: Int, until: Long = Long.MAX_VALUE): JSONArray {
        val progs = cat.getJSONArray("programmes")
        val ch = channels.indexOfFirst { it.getString("id") == chId }
        val out = JSONArray()
        if (ch < 0) return out
        var t = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
        var k = ch
        while (out.length() < count && t < until) {
            val p = progs.getJSONArray(k++ % progs.length())
            val end = t + p.getLong(1) * 60
            if (end > from) out.put(JSONObject().put("title", p.getString(0)).put("start", t).put("end", end))
            t = end
        }
        return out
    }

    override fun serve(session: IHTTPSession): Response {
        val q = session.parms
        val path = session.uri
        val xtreamStream = Regex("^/(live|movie|series)/([^/]+)/([^/]+)/(.+)$").find(path)
        return try {
            when {
                path == "/stalker_portal/server/load.php" -> stalker(session, q)
                path == "/player_api.php" -> xtream(q)
                path == "/playlist.m3u" -> text(playlist(session, q["style"]), "audio/x-mpegurl")
                path.startsWith("/stream/") -> stream(session, path.removePrefix("/stream/"))
                xtreamStream != null -> {
                    val (_, user, pass, rest) = xtreamStream.destructured
                    if (account(user, pass) == null) text("Forbidden", "text/plain", Response.Status.FORBIDDEN)
                    else stream(session, rest)
                }
                else -> text("not found", "text/plain", Response.Status.NOT_FOUND)
            }
        } catch (e: Exception) {
            text(e.toString(), "text/plain", Response.Status.INTERNAL_ERROR)
        }
    }

    private fun text(body: String, mime: String, status: Response.Status = Response.Status.OK) =
        newFixedLengthResponse(status, mime, body)

    private fun base(session: IHTTPSession) = "http://" + (session.headers["host"] ?: "127.0.0.1:$listeningPort")

    private fun account(user: String?, pass: String?) = accounts.firstOrNull {
        it.getString("username") == user && it.getString("password") == pass
    }

    // ---- Stalker portal ----
    private fun stalker(session: IHTTPSession, q: Map<String, String>): Response {
        val mac = Regex("mac=([^;]+)").find(session.headers["cookie"] ?: "")
            ?.let { URLDecoder.decode(it.groupValues[1], "UTF-8").uppercase() } ?: ""
        val acc = accounts.firstOrNull { it.getString("mac").uppercase() == mac }
        fun js(v: Any) = text(JSONObject().put("js", v).toString(), "application/json")
        if (q["action"] == "handshake") {
            if (acc == null) return js(JSONObject())
            val t = ByteArray(16).also { rng.nextBytes(it) }.joinToString("") { "%02X".format(it) }
            tokens[mac] = t
            return js(JSONObject().put("token", t))
        }
        val bearer = session.headers["authorization"]?.removePrefix("Bearer ")
        if (acc == null || bearer == null || tokens[mac] != bearer) return text("Authorization failed.", "text/plain")
        val now = System.currentTimeMillis() / 1000
        fun epg(a: JSONArray) = JSONArray(list(a).map {
            JSONObject().put("name", it["title"]).put("descr", "${it["title"]} (${it["start"]})")
                .put("start_timestamp", it["start"]).put("stop_timestamp", it["end"])
        })
        val type = q["type"] ?: ""
        return when ("$type/${q["action"]}") {
            "stb/get_profile" -> js(JSONObject().put("name", acc["name"]).put("status", acc["status"]))
            "stb/do_auth" -> js(q["login"] == acc["username"] && q["password"] == acc["password"])
            "account_info/get_main_info" -> js(JSONObject().put("mac", mac).put("end_date", acc["expires"])
                .put("tariff_plan", acc["tariff"]))
            "itv/get_genres" -> js(JSONArray(listOf(JSONObject().put("id", "*").put("title", "All")) +
                genres.map { JSONObject().put("id", it["id"]).put("title", it["title"]).put("censored", if (it.optBoolean("censored")) 1 else 0) }))
            "itv/get_all_channels" -> js(JSONObject().put("data", JSONArray(channels.map { c ->
                val censored = genres.any { it["id"] == c["genre"] && it.optBoolean("censored") }
                JSONObject().put("id", c["id"]).put("name", c["name"]).put("number", c["number"]).put("tv_genre_id", c["genre"])
                    .put("cmd", "ffmpeg http://localhost/ch/${c["id"]}_").put("logo", "").put("censored", if (censored) 1 else 0)
            })))
            "itv/get_short_epg" -> js(epg(schedule(q["ch_id"] ?: "", now, q["size"]?.toIntOrNull() ?: 10)))
            "itv/get_epg_info" -> js(JSONObject().put("data", JSONObject().also { d ->
                val until = now + (q["period"]?.toLongOrNull() ?: 3) * 3600
                for (c in channels) d.put(c.getString("id"), epg(schedule(c.getString("id"), now, 1000, until)))
            }))
            "itv/create_link", "vod/create_link", "series/create_link" -> js(createLink(session, q))
            "vod/get_categories", "series/get_categories" -> js(JSONArray(listOf(JSONObject().put("id", "*").put("title", "All")) +
                categories(type).map { JSONObject().put("id", it["id"]).put("title", it["title"]) }))
            "vod/get_ordered_list", "series/get_ordered_list" -> js(orderedList(type, q))
            else -> js(JSONObject())
        }
    }

    private fun createLink(session: IHTTPSession, q: Map<String, String>): JSONObject {
        val cmd = q["cmd"] ?: ""
        val ch = Regex("^ffmpeg http://localhost/ch/(\\w+)_$").find(cmd)?.groupValues?.get(1)
        val file = Regex("^/media/file_(\\d+)\\.mpg$").find(cmd)?.groupValues?.get(1)
        val episode = q["series"]?.toIntOrNull()
        val id = when {
            ch != null -> ch
            file != null && episode != null && episode > 0 ->   // a flat series' episode by number
                shows.firstOrNull { it.getString("id") == file }?.let { episodes(it).getOrNull(episode - 1)?.getString("id") }
            else -> file
        }
        return when {
            id == null || !isStream(id) -> JSONObject().put("cmd", "").put("error", "nothing_to_play")
            ch != null -> JSONObject().put("cmd", "ffmpeg ${base(session)}/stream/$id.m3u8")
            else -> JSONObject().put("cmd", "auto /stream/$id.ts")   // relative: the app prefixes the portal origin
        }
    }

    private fun orderedList(kind: String, q: Map<String, String>): JSONObject {
        val movie = q["movie_id"]
        if (movie.isNullOrEmpty()) {
            val size = cat.optInt("pageSize", 14)
            val all = items(kind).filter { q["category"] in listOf(null, "", "*", it.getString("category")) }
                .filter { it.getString("name").contains(q["search"] ?: "", ignoreCase = true) }
            val page = (q["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            return JSONObject().put("total_items", all.size).put("max_page_items", size).put("cur_page", page)
                .put("data", JSONArray(all.drop((page - 1) * size).take(size).map { m ->
                    val flat = m.optBoolean("flat")
                    JSONObject().put("id", m["id"]).put("name", m["name"]).put("year", m.optString("year"))
                        .put("rating_imdb", m.optString("rating")).put("cmd", "/media/${m["id"]}.mpg")
                        .put("is_series", if (kind == "series") 1 else 0)
                        .put("series", JSONArray(if (flat) episodes(m).map { it.getInt("number") } else emptyList()))
                }))
        }
        val data = JSONArray()
        val film = films.firstOrNull { it.getString("id") == movie }
        val show = shows.firstOrNull { it.getString("id") == movie }
        val season = q["season_id"].takeIf { it != "0" }
        val episode = q["episode_id"].takeIf { it != "0" }
        fun file(id: Any?) = data.put(JSONObject().put("id", id).put("status", 1))
        when {
            film != null -> file(film["id"])
            show == null || show.optBoolean("flat") -> {}
            season == null -> seasons(show).forEach {
                data.put(JSONObject().put("id", it["id"]).put("name", "Season ${it["number"]}").put("season_number", it["number"]))
            }
            episode == null -> seasons(show).firstOrNull { it.getString("id") == season }?.let { s ->
                list(s.getJSONArray("episodes")).forEach {
                    data.put(JSONObject().put("id", it["id"]).put("name", it["title"]).put("series_number", it["number"]))
                }
            }
            else -> if (episodes(show).any { it.getString("id") == episode }) file(episode)
        }
        return JSONObject().put("total_items", data.length()).put("data", data)
    }

    // ---- Xtream ----
    private fun xtream(q: Map<String, String>): Response {
        fun out(v: Any) = text(v.toString(), "application/json")
        val acc = account(q["username"], q["password"]) ?: return out(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        fun cats(kind: String) = JSONArray(categories(kind).map { JSONObject().put("category_id", it["id"]).put("category_name", it["title"]) })
        fun inCat(o: JSONObject, key: String) = q["category_id"].isNullOrEmpty() || q["category_id"] == o.getString(key)
        return when (q["action"]) {
            null -> out(JSONObject().put("user_info", JSONObject().put("auth", 1).put("username", acc["username"])
                .put("status", acc["status"]).put("active_cons", "0").put("max_connections", acc["maxConnections"].toString())
                .put("exp_date", LocalDate.parse(acc.getString("expires")).atTime(12, 0).toEpochSecond(ZoneOffset.UTC).toString())))
            "get_live_categories" -> out(JSONArray(genres.map { JSONObject().put("category_id", it["id"]).put("category_name", it["title"]) }))
            "get_live_streams" -> out(JSONArray(channels.filter { inCat(it, "genre") }.map {
                JSONObject().put("num", it["number"]).put("name", it["name"]).put("stream_id", it["id"])
                    .put("category_id", it["genre"]).put("stream_icon", "").put("tv_archive", 0)
            }))
            "get_short_epg" -> out(JSONObject().put("epg_listings", JSONArray(list(schedule(q["stream_id"] ?: "",
                System.currentTimeMillis() / 1000, q["limit"]?.toIntOrNull() ?: 4)).map {
                val b64 = Base64.getEncoder()
                JSONObject().put("title", b64.encodeToString(it.getString("title").toByteArray()))
                    .put("description", b64.encodeToString("${it["title"]} (${it["start"]})".toByteArray()))
                    .put("start_timestamp", it["start"].toString()).put("stop_timestamp", it["end"].toString())
            })))
            "get_vod_categories" -> out(cats("vod"))
            "get_series_categories" -> out(cats("series"))
            "get_vod_streams" -> out(JSONArray(films.filter { inCat(it, "category") }.map {
                JSONObject().put("stream_id", it["id"]).put("name", it["name"]).put("year", it.optString("year"))
                    .put("rating", it.optString("rating")).put("container_extension", "mp4").put("category_id", it["category"])
            }))
            "get_series" -> out(JSONArray(shows.filter { inCat(it, "category") }.map {
                JSONObject().put("series_id", it["id"]).put("name", it["name"]).put("releaseDate", it.optString("year"))
                    .put("category_id", it["category"])
            }))
            "get_series_info" -> out(JSONObject().put("episodes", JSONObject().also { eps ->
                shows.firstOrNull { it.getString("id") == q["series_id"] }?.let { show ->
                    for (s in seasons(show)) eps.put(s.getInt("number").toString(), JSONArray(list(s.getJSONArray("episodes")).map {
                        JSONObject().put("id", it["id"]).put("episode_num", it["number"]).put("title", it["title"]).put("container_extension", "mp4")
                    }))
                }
            }))
            else -> out(JSONArray())
        }
    }

    // ---- M3U ----
    private fun playlist(session: IHTTPSession, style: String?) = buildString {
        append("#EXTM3U\n")
        for (c in channels) {
            val group = genres.firstOrNull { it["id"] == c["genre"] }?.getString("title") ?: ""
            val attrs = "tvg-id=\"${c["id"]}\" tvg-name=\"${c["name"]}\" tvg-logo=\"\""
            if (style == "extgrp") append("#EXTINF:-1 $attrs,\n#EXTGRP:$group\n")
            else append("#EXTINF:-1 $attrs group-title=\"$group\",${c["name"]}\n")
            append("${base(session)}/stream/${c["id"]}.m3u8\n")
        }
    }

    // ---- streams: rest is "<id>.m3u8", "<id>.<ts|mp4|…>" or "<id>/<segment>.ts" ----
    private fun stream(session: IHTTPSession, rest: String): Response {
        val id = rest.substringBefore('/').substringBefore('.')
        if (!isStream(id)) return text("no such stream", "text/plain", Response.Status.NOT_FOUND)
        if (rest.endsWith(".m3u8")) {
            val seq = System.currentTimeMillis() / 4000
            return text("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$seq\n" +
                "#EXT-X-MAP:URI=\"$id/init.ts\"\n" +
                (seq until seq + 3).joinToString("") { "#EXTINF:4.0,\n$id/$it.ts\n" }, "application/vnd.apple.mpegurl")
        }
        // MPEG-TS packets (188 bytes, sync byte 0x47) whose bytes follow from the id and the name.
        val count = if ('/' in rest) 16 else 64
        val seed = rest.hashCode()
        // Only the sync byte of each packet is set and the rest is filler, so unlike a real stream
        // host these bytes do not decode as video.
        val bytes = ByteArray(count * 188) { i -> if (i % 188 == 0) 0x47 else (seed + i * 31).toByte() }
        // Only the first range in the header is read. A multi-range request, which HTTP lets a
        // server answer with a multipart reply, gets just that first range here.
        val range = Regex("bytes=(\\d*)-(\\d*)").find(session.headers["range"] ?: "")
        val resp = if (range == null) {
            newFixedLengthResponse(Response.Status.OK, "video/mp2t", ByteArrayInputStream(bytes), bytes.size.toLong())
        } else {
            val (a, b) = range.destructured
            val start = a.toIntOrNull() ?: (bytes.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0)
            val end = if (a.isEmpty()) bytes.size - 1 else minOf(b.toIntOrNull() ?: (bytes.size - 1), bytes.size - 1)
            if (start > end) return text("", "text/plain", Response.Status.RANGE_NOT_SATISFIABLE)
            newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/mp2t",
                ByteArrayInputStream(bytes, start, end - start + 1), (end - start + 1).toLong())
                .also { it.addHeader("Content-Range", "bytes $start-$end/${bytes.size}") }
        }
        resp.addHeader("Accept-Ranges", "bytes")
        return resp
    }
}

/** Serves the catalogue file args[0] on 127.0.0.1, port args[1], until stopped. */
fun main(args: Array<String>) {
    val stub = ProviderStub(JSONObject(File(args.getOrElse(0) { "stubs/catalogue.json" }).readText()),
        args.getOrElse(1) { "8090" }.toInt())
    stub.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    println("Provider stand-in on http://127.0.0.1:${stub.listeningPort}/ (Ctrl-C stops it)")
    Thread.currentThread().join()
}
