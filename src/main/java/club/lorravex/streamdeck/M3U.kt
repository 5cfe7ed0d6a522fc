/*
 * Loads an M3U playlist over HTTP and turns it into channel and group JSON for the Provider
 * interface. connect fetches the text, checks it and hands it to parse, which fills channels, urls
 * and groups. live and link only read those collections, so they return empty data or throw until
 * connect has run. Channel ids are sequence numbers that key each channel's media URL in urls.
 */
package club.lorravex.streamdeck

import org.json.JSONArray
import org.json.JSONObject

/** M3U playlist. #EXTINF parsing; direct media URLs. */
class M3U(p: JSONObject) : Provider(p) {
    private val channels = mutableListOf<JSONObject>()
    private val urls = HashMap<String, String>()
    /**
     * LinkedHashMap keeps the groups in first-seen order, with one entry per group title.
     */
    private val groups = LinkedHashMap<String, JSONObject>()

    override fun headers(): Map<String, String> {
        // Uses the configured userAgent, or VLC_UA when that is empty or missing.
        val ua = p.s("userAgent").ifEmpty { VLC_UA }
        return mapOf("User-Agent" to ua)
    }

    override fun connect(): JSONObject {
        val text = Net.open(p.s("url"), headers(), insecure, 60, false).use { r ->
            if (!r.isSuccessful) throw NetError("HTTP ${r.code}")
            r.body?.string() ?: ""
        }
        // A body with neither marker is rejected before any parsing starts.
        if (!text.contains("#EXTM3U") && !text.contains("#EXTINF"))
            throw NetError("Not an M3U playlist")
        parse(text)
        return jo("name" to "M3U playlist", "status" to "${channels.size} entries", "expires" to "", "tariff" to "")
    }

    private fun attr(line: String, name: String): String =
        Regex("""$name="([^"]*)"""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.get(1) ?: ""

    private fun parse(text: String) {
        var n = ""; var logo = ""; var grp = ""; var epg = ""
        // pending marks an #EXTINF whose URL line has not arrived yet, and URL lines with no
        // pending entry are skipped.
        var pending = false; var seq = 0
        for (rawLine in text.lineSequence()) {
            val l = rawLine.trim()
            when {
                l.startsWith("#EXTINF") -> {
                    // The name is the text after the last comma, so '#EXTINF:-1 tvg-id="x",News
                    // 24' gives "News 24"; with no comma, lastIndexOf returns -1 and the whole
                    // line is used.
                    n = l.substring(l.lastIndexOf(',') + 1).trim()
                    if (n.isEmpty()) n = attr(l, "tvg-name")
                    logo = attr(l, "tvg-logo")
                    grp = attr(l, "group-title").ifEmpty { "Ungrouped" }
                    epg = attr(l, "tvg-id")
                    pending = true
                }
                // #EXTGRP replaces the group-title only between an #EXTINF and its URL;
                // substring(8) drops the 8-character prefix.
                l.startsWith("#EXTGRP:") && pending -> grp = l.substring(8).trim()
                l.isNotEmpty() && !l.startsWith("#") && pending -> {
                    // The first channel gets id "1" and num 1.
                    seq++
                    val id = seq.toString()
                    urls[id] = l
                    channels.add(jo("id" to id, "num" to seq, "name" to n, "logo" to logo, "group" to grp, "epg" to epg))
                    if (!groups.containsKey(grp)) groups[grp] = jo("id" to grp, "name" to grp)
                    pending = false
                }
            }
        }
    }

    override fun live() = jo("groups" to ja(groups.values), "channels" to ja(channels))
    /**
     * Ids exist only after connect has parsed the playlist; an unknown id throws NetError.
     */
    fun link(id: String) = urls[id] ?: throw NetError("Unknown channel")
    override fun epg(id: String) = JSONArray()      // M3U carries no EPG
}
