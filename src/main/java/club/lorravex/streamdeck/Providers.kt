/*
 * Shared helpers for provider clients: user-agent strings, lowercase hex MD5 and SHA-256 digests
 * of a string's bytes, and URL query building.
 */
package club.lorravex.streamdeck

import java.net.URLEncoder
import java.security.MessageDigest

const val STB_UA =
    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) " +
        "MAG250 stbapp ver: 4 rev: 2116 Mobile Safari/533.3"
const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

fun md5(s: String): String = MessageDigest.getInstance("MD5")
    .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

fun sha256(s: String): String = MessageDigest.getInstance("SHA-256")
    .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

/**
 * Each key and value is form-encoded and a null value becomes empty, so a null "a" gives "a=".
 */
fun query(m: Map<String, Any?>): String =
    m.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value?.toString() ?: "")}" }
