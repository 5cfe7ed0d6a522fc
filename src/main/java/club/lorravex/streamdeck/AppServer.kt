/*
 * Runs an HTTP server on the loopback address, on a port the system picks, that serves the bundled
 * web UI, a JSON API over stored provider profiles, and a proxy for stream URLs. serve routes each
 * request: /proxy goes to the proxy, /api/ paths have any POST body parsed as JSON and go to
 * handleApi, and everything else is read from the www assets. Profiles and settings live in two
 * JSON files that are re-read on each use, while per-profile Session objects are cached in a
 * concurrent map and dropped when their profile is saved, deleted or reconnected. A verified PIN
 * yields short-lived unlock tokens, which the live, VOD and link handlers check before showing or
 * serving anything tagged adult. Each playable link handed to the browser points back through
 * /proxy, and HLS playlists fetched there are rewritten so their segments also pass through it.
 */
package club.lorravex.streamdeck

import android.content.Context
import android.util.Base64
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Local web server: serves the UI + a small JSON API + stream proxy. */
class AppServer(private val ctx: Context) : NanoHTTPD("127.0.0.1", 0) {

    // --- storage ---
    private val profilesFile = File(ctx.filesDir, "profiles.json")
    /**
     * A missing or unparsable file reads as an empty array, so a first run or a corrupt file looks
     * like no profiles rather than an error.
     */
    private fun profiles(): JSONArray =
        try {
            JSONArray(profilesFile.readText())
        } catch (e: Exception) {
            JSONArray()
        }

    /**
     * Rewrites the whole file with two-space indentation; callers always pass the complete new
     * array.
     */
    private fun saveProfiles(a: JSONArray) = profilesFile.writeText(a.toString(2))

    // Optional PIN, stored as PBKDF2 hash
    private val settingsFile = File(ctx.filesDir, "settings.json")

    /**
     * Same fallback as profiles(): a missing or broken file reads as an empty object, which also
     * means no PIN is set.
     */
    private fun settings(): JSONObject =
        try {
            JSONObject(settingsFile.readText())
        } catch (e: Exception) {
            JSONObject()
        }

    private fun saveSettings(o: JSONObject) = settingsFile.writeText(o.toString(2))

    // Never return secrets to the UI — only whether one is set.
    private fun publicProfile(p: JSONObject) = JSONObject(p.toString()).apply {
        // The copy is made by round-tripping through a string, so the stored profile keeps its
        // real password; a set password becomes the mask "••••", which the profile POST handler
        // treats as "unchanged".
        put("password", if (p.s("password").isNotEmpty()) "••••" else "")
    }

    // Replies carry full playlists — keep them off disk caches.
    private fun json(code: Int, o: Any): NanoHTTPD.Response {
        // Any code other than 200 gets the reason phrase "Error"; o may be an object or an array,
        // since only its toString is sent.
        val r = newFixedLengthResponse(RawStatus(code, if (code == 200) "OK" else "Error"), "application/json", o.toString())
        r.addHeader("Cache-Control", "no-store")
        return r
    }

    /**
     * e.g. err(403, "Adult content is locked", locked = true) sends {"error":"Adult content is
     * locked","locked":true}, so the UI can tell a lock refusal from other failures.
     */
    private fun err(code: Int, msg: String, locked: Boolean = false): NanoHTTPD.Response =
        json(code, jo("error" to msg).also { if (locked) it.put("locked", true) })

    // ---- PIN gate (content protection) ----
    private fun pinHash(pin: String, salt: String): String {
        // 60000 iterations with a 256-bit derived key; the salt is used as the bytes of its hex
        // string, not as decoded hex.
        val spec = javax.crypto.spec.PBEKeySpec(pin.toCharArray(), salt.toByteArray(), 60000, 256)
        // Lowercase hex, two characters per byte, so 256 bits give 64 characters, the same form
        // pinApi "set" stores.
        return javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec)
            .encoded.joinToString("") { "%02x".format(it) }
    }

    private fun pinOk(pin: String): Boolean {
        // With no PIN configured, every check fails; callers test st.has("pin") first where that
        // case needs its own reply.
        val p = settings().optJSONObject("pin") ?: return false
        val calc = pinHash(pin, p.s("salt"))
        val stored = p.s("hash")
        // MessageDigest.isEqual compares the two hex strings in time that does not depend on where
        // they first differ.
        return java.security.MessageDigest.isEqual(calc.toByteArray(), stored.toByteArray())
    }

    /**
     * The token comes from query parameter u; an expired token is removed only when it is next
     * looked up here.
     */
    private fun isUnlocked(q: Map<String, String>): Boolean {
        val t = q["u"] ?: return false
        val until = unlocks[t] ?: return false
        if (until > System.currentTimeMillis()) return true
        unlocks.remove(t)
        return false
    }

    /**
     * Unlock token mapped to its expiry in epoch millis; concurrent because request threads read
     * it while pinApi writes it.
     */
    private val unlocks = ConcurrentHashMap<String, Long>()
    /**
     * 30 minutes; pinApi reports this to the client as lockMs / 60000 = 30.
     */
    private val lockMs = 30 * 60 * 1000L
    private val rng = java.security.SecureRandom()

    // Group, channel and title names that mark adult content
    private val adultRe = Regex(
        "\\b(adults?|xxx+|porn\\w*|sex\\w*|erotic\\w*|18\\s?\\+|\\+\\s?18|playboy|hustler|brazzers|penthouse|nsfw|hentai|milf|for adults)\\b",
        RegexOption.IGNORE_CASE
    )

    /** Mark adult groups, and channels that are adult themselves or sit in an adult group. */
    private fun tagAdult(live: JSONObject): JSONObject {
        // Holds the ids of flagged groups so channels can inherit the flag through their group
        // field, which is why groups are tagged before channels.
        val adultGroups = HashSet<String>()
        for (g in live.getJSONArray("groups").objs()) {
            // A flag already set by the provider is kept and the regex can only add flags; e.g. a
            // group named "XXX Movies" matches xxx+ case-insensitively.
            val a = g.optBoolean("adult") || adultRe.containsMatchIn(g.s("name"))
            g.put("adult", a)
            if (a) adultGroups.add(g.s("id"))
        }
        for (c in live.getJSONArray("channels").objs()) {
            val a = c.optBoolean("adult") || adultRe.containsMatchIn(c.s("name")) ||
                adultGroups.contains(c.s("group"))
            // Tags in place; because getLive caches the result, the flags last for the session.
            c.put("adult", a)
        }
        return live
    }

    // While locked, adult groups and channels are not sent to the browser at all.
    private fun filterLive(live: JSONObject, unlocked: Boolean): JSONObject {
        // Unlocked clients get the cached object itself, adult flags included.
        if (unlocked) return live
        // Counts hidden channels only, not groups, so the UI can say how many were withheld.
        val hidden = live.getJSONArray("channels").objs().count { it.optBoolean("adult") }
        // Builds a new object so the cached full list stays intact for later unlocked requests;
        // keys of live other than groups and channels are not carried over.
        return jo(
            "groups" to ja(live.getJSONArray("groups").objs().filter { !it.optBoolean("adult") }),
            "channels" to ja(live.getJSONArray("channels").objs().filter { !it.optBoolean("adult") }),
            "hidden" to hidden,
        )
    }

    /**
     * The first call tags the provider's list; putIfAbsent returns any value another request
     * stored first, so concurrent callers end up sharing that one object.
     */
    private fun getLive(s: Session): JSONObject {
        (s.cache["live"] as? JSONObject)?.let { return it }
        val built = tagAdult(s.impl.live())
        return (s.cache.putIfAbsent("live", built) as? JSONObject) ?: built
    }

    // One PIN call at a time, so the lockout check, the PIN check and the failure count can't interleave.
    @Synchronized
    private fun pinApi(m: Method, parts: List<String>, q: Map<String, String>, b: JSONObject): NanoHTTPD.Response {
        // Read fresh on every call so a PIN just set or removed takes effect at once.
        val st = settings()
        // A bare /api/pin reports status only and is not subject to the lockout below.
        val sub = parts.getOrNull(1)
            ?: return json(200, jo("set" to st.has("pin"), "unlocked" to isUnlocked(q)))
        // e.g. 12300 ms left gives (12300 + 999) / 1000 = 13, rounding up so the message never
        // says 0s; the lockout covers every sub-command, lock included.
        val wait = lockedUntil - System.currentTimeMillis()
        if (wait > 0) return err(429, "Too many wrong PINs — try again in ${(wait + 999) / 1000}s")
        return when (sub) {
            "verify" -> {
                if (!st.has("pin")) return err(400, "No PIN set yet")
                if (!pinOk(b.s("pin"))) return wrongPin()
                // A correct PIN resets the failure count, so earlier mistakes do not carry over.
                failures = 0
                // 16 bytes from SecureRandom as 32 hex characters; the client sends it back as
                // query parameter u.
                val t = ByteArray(16).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                unlocks[t] = System.currentTimeMillis() + lockMs
                json(200, jo("token" to t, "minutes" to lockMs / 60000))
            }
            "set" -> {
                val np = b.s("pin")
                // Checked before any PIN comparison, so a malformed new PIN such as "123" or
                // "12a4" is rejected without counting as a wrong PIN.
                if (!np.matches(Regex("^\\d{4,8}$"))) return err(400, "PIN must be 4–8 digits")
                // Replacing an existing PIN needs the current one in "current"; setting the first
                // PIN needs none. Unlock tokens already issued stay valid after a change.
                if (st.has("pin") && !pinOk(b.s("current"))) return wrongPin()
                // A fresh salt on every set, so the same PIN stored twice gives different hashes.
                val salt = ByteArray(16).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                st.put("pin", jo("salt" to salt, "hash" to pinHash(np, salt)))
                saveSettings(st)
                failures = 0
                json(200, jo("ok" to true))
            }
            "remove" -> {
                // Removing when no PIN exists succeeds without any check.
                if (!st.has("pin")) return json(200, jo("ok" to true))
                if (!pinOk(b.s("pin"))) return wrongPin()
                st.remove("pin")
                saveSettings(st)
                // With the PIN gone, every outstanding unlock token is dropped.
                unlocks.clear()
                json(200, jo("ok" to true))
            }
            "lock" -> {
                // An unknown or empty token removes nothing, and lock still answers ok.
                unlocks.remove(b.s("token"))
                json(200, jo("ok" to true))
            }
            else -> err(404, "not found")
        }
    }

    // PIN is only 4–8 digits, so throttle brute-force attempts globally.
    private var failures = 0
    /**
     * Epoch millis until which PIN sub-commands are refused, with 0 meaning no lockout; both
     * fields are only changed inside the synchronized pinApi, directly or through wrongPin.
     */
    private var lockedUntil = 0L
    private fun wrongPin(): NanoHTTPD.Response {
        // The fifth wrong PIN since the last reset starts a 60-second lockout and zeroes the
        // count: attempts one to four just return 403, and the fifth also sets lockedUntil to now
        // + 60000.
        failures++
        if (failures >= 5) {
            failures = 0
            lockedUntil = System.currentTimeMillis() + 60_000
        }
        return err(403, "Wrong PIN")
    }

    // Sessions cache parsed playlists per profile
    private val sessions = ConcurrentHashMap<String, Session>()

    /**
     * Profiles of any type other than stalker or xtream, including a blank type, get the M3U
     * client.
     */
    private fun getSession(id: String): Session {
        sessions[id]?.let { return it }
        val p = profiles().objs().firstOrNull { it.s("id") == id }
            ?: throw NetError("Unknown profile")
        val impl = when (p.s("type")) {
            "stalker" -> Stalker(p)
            "xtream" -> Xtream(p)
            else -> M3U(p)
        }
        // If connect throws, nothing is stored and the next request tries again.
        val s = Session(impl, impl.connect())
        sessions[id] = s
        return s
    }

    // ---- HTTP ----
    override fun serve(session: IHTTPSession): NanoHTTPD.Response {
        val uri = session.uri
        // NanoHTTPD's parms map keeps one value per parameter name.
        val q = session.parms
        return try {
            when {
                uri == "/proxy" -> proxy(session, q)
                // Handled outside /api/, so it needs no profile or session.
                uri == "/channel.json" -> json(200, jo("channel" to BuildConfig.CHANNEL, "version" to BuildConfig.VERSION_NAME))
                uri.startsWith("/api/") -> {
                    var body = JSONObject()
                    if (session.method == Method.POST) {
                        val files = HashMap<String, String>()
                        // parseBody puts a non-form request body under "postData"; a missing body,
                        // or one that is not a JSON object, becomes an empty object, so handlers
                        // see blank fields rather than an error.
                        session.parseBody(files)
                        body = try {
                            JSONObject(files["postData"] ?: "{}")
                        } catch (e: Exception) {
                            JSONObject()
                        }
                    }
                    // e.g. "/api/abc/live" splits to [api, abc, live] once empty pieces are
                    // filtered out, and drop(1) leaves [abc, live]: parts[0] is a section name or
                    // profile id, and parts[1] is the sub-command.
                    handleApi(session.method, uri.split("/").filter { it.isNotEmpty() }.drop(1), q, body)
                }
                else -> asset(uri)
            }
        } catch (e: NetError) {
            // NetError and other exceptions become a 500 whose error text is the exception
            // message.
            err(500, e.message ?: "error")
        } catch (e: Exception) {
            err(500, e.message ?: e.javaClass.simpleName)
        } catch (e: Throwable) {
            // OutOfMemoryError and other errors — note them rather than crash
            Diag.note("${java.util.Date()} request failed: ${e.javaClass.simpleName}")
            // Only non-Exception throwables reach here; a GC is requested and a fixed 500 is
            // returned, so the request thread goes on serving.
            System.gc()
            err(500, "Out of memory — try a smaller group")
        }
    }

    private fun asset(uri: String): NanoHTTPD.Response {
        // "/" maps to index.html; other paths lose their leading slash and every ".." sequence
        // before being opened under www/ in the app assets.
        val path = (if (uri == "/") "index.html" else uri.trimStart('/')).replace("..", "")
        return try {
            // The type comes from the extension alone; anything unlisted, including a name with no
            // dot, is sent as application/octet-stream.
            val mime = when (path.substringAfterLast('.', "")) {
                "html" -> "text/html"; "js" -> "text/javascript"; "css" -> "text/css"
                "png" -> "image/png"; "svg" -> "image/svg+xml"; else -> "application/octet-stream"
            }
            // Opening a missing asset throws, which produces the 404 below; otherwise the asset
            // stream is read as the chunked body is sent.
            newChunkedResponse(NanoHTTPD.Response.Status.OK, mime, ctx.assets.open("www/$path")).also {
                it.addHeader("Cache-Control", "no-cache")
            }
        } catch (e: Exception) {
            newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found")
        }
    }

    // ---- API ----
    private fun handleApi(m: Method, parts: List<String>, q: Map<String, String>, body: JSONObject): NanoHTTPD.Response {
        if (parts.isEmpty()) return err(404, "not found")

        // profiles
        if (parts[0] == "profiles") {
            val arr = profiles()
            when (m) {
                // Listed profiles always pass through publicProfile, so passwords come back
                // masked.
                Method.GET -> return json(200, ja(arr.objs().map { publicProfile(it) }))
                Method.POST -> {
                    if (body.s("name").isEmpty() || body.s("type").isEmpty())
                        return err(400, "name and type required")
                    val type = body.s("type"); val url = body.s("url")
                    // The MAC must be six colon-separated hex pairs, e.g. 00:1A:79:0A:BC:DE; after
                    // the type-specific checks, the scheme check applies to every type.
                    if (type == "stalker" && (url.isEmpty() || !body.s("mac").matches(Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$"))))
                        return err(400, "Stalker needs portal URL and a MAC like 00:1A:79:xx:xx:xx")
                    if (type == "xtream" && (url.isEmpty() || body.s("login").isEmpty()))
                        return err(400, "Xtream needs URL, username, password")
                    if (type == "m3u" && url.isEmpty()) return err(400, "M3U needs a URL")
                    if (!Regex("^https?://").containsMatchIn(url))
                        return err(400, "URL must start with http:// or https://")
                    // editing without re-entering the password keeps the old one
                    val old = arr.objs().firstOrNull { it.s("id") == body.s("id") }
                    // The UI sends the mask back when the password was not edited; it is replaced
                    // by the stored value only if a profile with this id already exists.
                    if (old != null && body.s("password") == "••••")
                        body.put("password", old.s("password"))
                    // Accepts a JSON true or the HTML checkbox value "on"; anything else stores
                    // false.
                    body.put("insecure", body.optBoolean("insecure", false) || body.s("insecure") == "on")
                    // A blank id marks a new profile, which gets a random UUID.
                    if (body.s("id").isEmpty()) body.put("id", UUID.randomUUID().toString())
                    val newId = body.s("id")
                    // Replacing by id means the old entry is filtered out and the new one is
                    // appended, so an edited profile moves to the end of the list.
                    val rest = arr.objs().filter { it.s("id") != newId }
                    saveProfiles(ja(rest + body))
                    // Drops any session built from the old settings, so the next request
                    // reconnects with the new ones.
                    sessions.remove(newId)
                    return json(200, publicProfile(body))
                }
                Method.DELETE -> {
                    // A missing or unknown id rewrites the file unchanged and still returns ok.
                    val did = parts.getOrNull(1) ?: ""
                    val rest = arr.objs().filter { it.s("id") != did }
                    saveProfiles(ja(rest))
                    sessions.remove(did)
                    return json(200, jo("ok" to true))
                }
                else -> return err(405, "method not allowed")
            }
        }

        // "profiles", "diag" and "pin" are matched before parts[0] is taken as a profile id, so
        // those words act as reserved ids.
        if (parts[0] == "diag") return json(200, jo("text" to Diag.text(ctx)))
        if (parts[0] == "pin") return pinApi(m, parts, q, body)

        val id = parts[0]
        val sub = parts.getOrNull(1) ?: ""

        // Always discards the cached session first, so connect rebuilds the client and starts with
        // empty caches.
        if (sub == "connect") {
            sessions.remove(id)
            return json(200, getSession(id).info)
        }

        // Other sub-commands reuse the cached session or create it; an unknown id throws NetError
        // and becomes a 500.
        val s = getSession(id)
        val impl = s.impl
        when (sub) {
            "live" -> return json(200, filterLive(getLive(s), isUnlocked(q)))
            "guide" -> {
                // At most 40 ids per call, with empty pieces dropped; e.g. "a,,b" gives [a, b].
                val ids = (q["ids"] ?: "").split(",").filter { it.isNotEmpty() }.take(40)
                return json(200, guide(s, ids))
            }
            "vodcats" -> {
                val kind = q["kind"] ?: "vod"
                // Categories are fetched once per kind and cached with a name-based adult flag;
                // vodlist reads and fills the same "vc:<kind>" key.
                val cat = s.cache.getOrPut("vc:$kind") {
                    ja(impl.vodCategories(kind).objs().onEach { it.put("adult", adultRe.containsMatchIn(it.s("name"))) })
                } as JSONArray
                // Locked clients get a filtered copy, and the cached array stays complete.
                val out = if (isUnlocked(q)) cat else ja(cat.objs().filter { !it.optBoolean("adult") })
                return json(200, out)
            }
            "vodlist" -> {
                val kind = q["kind"] ?: "vod"
                val unlocked = isUnlocked(q)
                val all = s.cache.getOrPut("vc:$kind") {
                    ja(impl.vodCategories(kind).objs().onEach { it.put("adult", adultRe.containsMatchIn(it.s("name"))) })
                } as JSONArray
                // When cat is absent, no row matches and the category counts as not adult.
                val catRow = all.objs().firstOrNull { it.s("id") == q["cat"] }
                val catAdult = catRow?.optBoolean("adult") ?: false
                if (catAdult && !unlocked)
                    // A locked request for an adult category gets an empty page without any call
                    // to the provider.
                    return json(200, jo("items" to JSONArray(), "total" to 0, "perPage" to 1))
                // Defaults: category "*", page 1, empty search text.
                val r = impl.vodList(kind, q["cat"] ?: "*", q["page"]?.toIntOrNull() ?: 1, q["q"] ?: "")
                val items = r.getJSONArray("items")
                // Items inherit their category's flag or match the regex by their own name.
                val tagged = items.objs().onEach { it.put("adult", catAdult || adultRe.containsMatchIn(it.s("name"))) }
                // remember adult items so /api/<id>/link can require unlock
                for (t in tagged) if (t.optBoolean("adult"))
                    // Keys take the form "kind:id", e.g. "vod:123"; the link handler checks this
                    // set to decide whether a non-live item needs an unlock.
                    s.adultVod.add("$kind:" + t.s("id"))
                if (unlocked) return json(200, r)
                val keep = tagged.filter { !it.optBoolean("adult") }
                // Only the items hidden on this page are subtracted, e.g. a total of 120 with 3
                // adult items among 20 becomes 117.
                r.put("total", r.optInt("total") - (tagged.size - keep.size))
                r.put("items", ja(keep))
                return json(200, r)
            }
            "series" -> return json(200, impl.seriesInfo(
                q["id"] ?: "", q["kind"] ?: "vod", q["cmd"] ?: "",
                (try {
                    // sl is a JSON array string whose elements are turned into strings; a
                    // malformed value gives an empty list.
                    val a = JSONArray(q["sl"] ?: "[]")
                    (0 until a.length()).map { a[it].toString() }
                } catch (e: Exception) {
                    emptyList()
                })
            ))
            "epg" -> return json(200, impl.epg(q["id"] ?: ""))
            "link" -> {
                val kind = q["kind"] ?: "live"; val cid = q["id"] ?: ""
                // Live links are checked against the tagged channel list, other kinds against
                // adultVod.
                val live = if (kind == "live") getLive(s) else null
                // adult gate — locked clients never get a playable URL
                val locked = if (live != null) {
                    live.getJSONArray("channels").objs()
                        .firstOrNull { it.s("id") == cid }?.optBoolean("adult") ?: false
                } else s.adultVod.contains("$kind:$cid")
                // The unlock check comes before any upstream link is requested.
                if (locked && !isUnlocked(q)) return err(403, "Adult content is locked", locked = true)
                val url = when (impl) {
                    is Stalker -> {
                        // An explicit cmd parameter wins; otherwise the live channel's cmd is
                        // used, and a non-live request without cmd ends up with an empty one.
                        val cmd = (q["cmd"] ?: "").ifEmpty {
                            live?.getJSONArray("channels")?.objs()?.firstOrNull { it.s("id") == cid }
                                ?.s("cmd")
                        } ?: ""
                        var vod: String? = null
                        // Non-live items without a series value first try a VOD link from show (or
                        // the item id), sid and eid, the last two defaulting to "0"; any exception
                        // falls back to the cmd-based link.
                        if (kind != "live" && (q["series"] ?: "").isEmpty()) vod = try {
                            impl.vodLink(
                                q["show"]?.takeIf { it.isNotEmpty() } ?: cid,
                                q["sid"] ?: "0", q["eid"] ?: "0"
                            )
                        } catch (e: Exception) {
                            null
                        }
                        vod ?: run { // fallback: a link built from the plain cmd
                            // "itv" for live, "vod" for every other kind.
                            val vk = if (kind == "live") "itv" else "vod"
                            impl.link(cmd, vk, q["series"] ?: "")
                        }
                    }
                    is Xtream -> impl.link(cid, kind, q["ext"] ?: "")
                    is M3U -> impl.link(cid)
                    else -> throw NetError("unsupported")
                }
                // Matches .m3u or .m3u8 at the end or just before a query, e.g.
                // ".../index.m3u8?token=1" is hls, while ".../stream.ts" is ts.
                val hls = url.contains(Regex("\\.m3u8?(\\?|$)", RegexOption.IGNORE_CASE))
                // The client only ever receives a /proxy URL, never the upstream address.
                return json(200, jo("url" to proxyUrl(id, url), "kind" to if (hls) "hls" else "ts"))
            }
            "refresh" -> { s.cache.clear(); return json(200, jo("ok" to true)) }
        }
        return err(404, "not found")
    }

    /**
     * Returns each requested channel id mapped to its program array, with an empty array when
     * nothing is known.
     */
    private fun guide(s: Session, ids: List<String>): JSONObject {
        val impl = s.impl
        val now = System.currentTimeMillis()
        // One-shot batch call where the provider supports it…
        if (!s.epgAllTried) {
            // Set before the call, so epgAll is tried once per session even if it throws or
            // returns null.
            s.epgAllTried = true
            try {
                impl.epgAll()?.forEach { (cid, arr) ->
                    s.epgCache[cid] = now to arr
                }
            } catch (_: Exception) {
            }
        }
        // An entry stored 9 minutes ago counts as fresh; one stored 11 minutes ago is fetched
        // again.
        val stale = ids.filter { !isFresh(s, now, it) }
        // …and per-channel fetches for the rest, four at a time.
        if (stale.isNotEmpty()) {
            // A new four-thread pool on each call; invokeAll blocks until every fetch finishes,
            // and the finally block shuts the pool down even if invokeAll throws.
            val exec = java.util.concurrent.Executors.newFixedThreadPool(4)
            try {
                exec.invokeAll(stale.map { cid ->
                    Callable {
                        try {
                            // Each entry keeps its fetch time for isFresh; on failure the time is
                            // set 9 minutes back, so under the 10-minute window the empty result
                            // stays fresh for about one minute.
                            s.epgCache[cid] = System.currentTimeMillis() to impl.epg(cid)
                        } catch (_: Exception) {
                            // 1-min backoff before the next retry
                            s.epgCache[cid] = System.currentTimeMillis() - 9 * 60_000 to JSONArray()
                        }
                    }
                })
            } finally {
                exec.shutdown()
            }
        }
        val out = JSONObject()
        // Output follows the order of ids, and ids with no entry get an empty array.
        for (cid in ids) out.put(cid, s.epgCache[cid]?.second ?: JSONArray())
        return out
    }

    /**
     * The window is 10 * 60_000 = 600000 ms, and a missing entry is never fresh.
     */
    private fun isFresh(s: Session, now: Long, cid: String) =
        s.epgCache[cid]?.let { now - it.first < 10 * 60_000 } == true

    // ---- stream proxy ----
    private fun proxyUrl(sid: String, url: String) =
        "/proxy?s=${enc(sid)}&u=${Base64.encodeToString(url.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)}"

    private fun rewriteAbs(sid: String, base: String, ref: String): String {
        val abs = java.net.URI(base).resolve(ref).toString()
        return proxyUrl(sid, abs)
    }

    /**
     * Blank lines are kept; in tag lines only URI="..." attributes are rewritten, and each other
     * line is a segment or variant URI, replaced whole.
     */
    private fun rewriteM3U8(text: String, base: String, sid: String) = text.lines().joinToString("\n") { line ->
        when {
            line.isBlank() -> line
            line.startsWith("#") -> Regex("URI=\"([^\"]+)\"").replace(line) { mr ->
                "URI=\"${rewriteAbs(sid, base, mr.groupValues[1])}\""
            }
            else -> rewriteAbs(sid, base, line.trim())
        }
    }

    private fun proxy(session: IHTTPSession, q: Map<String, String>): NanoHTTPD.Response {
        val sid = q["s"] ?: ""
        var target = ""
        try {
            // Decoded with URL_SAFE to match proxyUrl; a decode failure leaves target empty, which
            // the scheme check rejects with 400.
            target = String(Base64.decode(q["u"] ?: "", Base64.URL_SAFE))
        } catch (e: Exception) {
        }
        if (!target.startsWith("http://") && !target.startsWith("https://"))
            return newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "bad url")

        // s is the profile id from proxyUrl; its session may have been dropped since the link was
        // made.
        val s = sessions[sid]
        // no session for this id — fall back to a VLC user-agent
        val baseHeaders = s?.impl?.headers() ?: mapOf("User-Agent" to VLC_UA)
        // Don't pass the Stalker portal's Authorization header on to stream hosts.
        val headers = baseHeaders.toMutableMap()
        if (s?.impl is Stalker) headers.remove("Authorization")
        // The browser's Range header is forwarded so seeking becomes a partial request upstream.
        session.headers["range"]?.let { headers["Range"] = it }

        // Without a live session, follow the profile's own TLS setting; validate by default.
        val insecure = s?.impl?.insecure
            ?: (profiles().objs().firstOrNull { it.s("id") == sid }?.optBoolean("insecure") ?: false)
        // TLS mode comes from the live session, else the stored profile's flag, else false.
        val resp = Net.open(target, headers, insecure, 30, true)
        val ctype = resp.header("Content-Type") ?: ""
        // The URL after any redirects serves both for playlist detection and as the base for
        // resolving relative entries.
        val finalUrl = resp.request.url.toString()

        val isM3U8 = ctype.contains("mpegurl", true) ||
            finalUrl.contains(Regex("\\.m3u8?(\\?|$)", RegexOption.IGNORE_CASE))

        if (isM3U8) {
            // The whole playlist is read into memory, and use closes the response before
            // rewriting.
            val body = resp.use { it.body?.string() ?: "" }
            // A body without #EXTM3U is passed back with the upstream status and content type.
            if (!body.contains("#EXTM3U")) {
                // sometimes not a playlist after all
                return newFixedLengthResponse(RawStatus(resp.code, "Upstream"), ctype.ifEmpty { "text/plain" }, body)
            }
            // A rewritten playlist is always sent as 200.
            return newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, "application/vnd.apple.mpegurl",
                rewriteM3U8(body, finalUrl, sid)
            ).also { it.addHeader("Cache-Control", "no-store") }
        }

        // Byte stream (MPEG-TS / fMP4) — close the upstream when done.
        val body = resp.body ?: return newFixedLengthResponse(NanoHTTPD.Response.Status.NO_CONTENT, "text/plain", "")
        // contentLength is -1 when unknown, which selects a chunked response below.
        val len = body.contentLength()
        // Keeps the OkHttp response open while NanoHTTPD sends the body, then closes it together
        // with the stream.
        val upstream: InputStream = ClosingInputStream(resp, body.byteStream())
        // 206 and 200 map to NanoHTTPD's own statuses; any other upstream code passes through as
        // is.
        val status = when (resp.code) { 206 -> NanoHTTPD.Response.Status.PARTIAL_CONTENT; 200 -> NanoHTTPD.Response.Status.OK; else -> RawStatus(resp.code, "Upstream") }
        val ct = ctype.ifEmpty { "video/mp2t" }
        val r = if (len >= 0) newFixedLengthResponse(status, ct, upstream, len) else newChunkedResponse(status, ct, upstream)
        // Images may be cached for a day; stream bytes are not cached
        r.addHeader("Cache-Control", if (ctype.startsWith("image/")) "public, max-age=86400" else "no-store")
        // The upstream Accept-Ranges value is echoed; without one, "none" is advertised.
        resp.header("Accept-Ranges")?.let { r.addHeader("Accept-Ranges", it) } ?: r.addHeader("Accept-Ranges", "none")
        // Passing Content-Range on lets the player see which bytes a 206 reply holds.
        resp.header("Content-Range")?.let { r.addHeader("Content-Range", it) }
        return r
    }
}
