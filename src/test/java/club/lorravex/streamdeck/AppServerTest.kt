/*
 * Drives MainActivity's server over HTTP through AppTest's call and post helpers. It checks that
 * the UI page loads, and that profiles are saved, listed with the password masked, edited and
 * deleted. It checks that bad profiles are refused with 400 and their reason, and that the
 * parental PIN unlocks per token, locks its own changes and shuts every PIN call after five wrong
 * tries, even when they arrive at once. Each test expects to start with no profiles and no PIN
 * set, and the last test checks that the diagnostics text reports the crash written by
 * MainActivity's handler.
 */
package club.lorravex.streamdeck

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start, profiles, the parental PIN and diagnostics. */
class AppServerTest : AppTest() {
    @Test
    fun startServesTheUi() {
        // base is read from the URL the WebView loaded, so this checks both that the server
        // listens on loopback and that MainActivity pointed its page there.
        assertTrue(base.startsWith("http://127.0.0.1:"))
        val r = call("/")
        assertEquals(200, r.code)
        assertTrue(r.body.contains("StreamDeck"))
    }

    @Test
    fun profilesAreAddedListedEditedAndDeleted() {
        // The order of creation matters: the listing below is expected in the same order, stalker
        // then xtream then m3u.
        val s = stalker()
        val x = xtream()
        val m = m3u()
        val list = call("/api/profiles").arr().objs()
        assertEquals(listOf("stalker", "xtream", "m3u"), list.map { it.s("type") })
        // The Xtream password demo123 comes back as four bullets, and the next line checks that
        // the plain text appears nowhere in the listing body.
        assertEquals("••••", list.first { it.s("id") == x }.s("password"))
        assertFalse(call("/api/profiles").body.contains("demo123"))

        // sending the mask back keeps the old password: the account still connects
        profile("id" to x, "name" to "Renamed", "type" to "xtream", "url" to stubUrl, "login" to "demo", "password" to "••••")
        // ProviderStub's account lookup matches username and password exactly, so a connect that
        // names "demo" proves the stored password is still demo123 and not the bullets sent back.
        assertEquals("demo", call("/api/$x/connect").obj().s("name"))
        assertEquals("Renamed", call("/api/profiles").arr().objs().first { it.s("id") == x }.s("name"))

        // Deleting the first profile must leave exactly the other two ids.
        assertEquals(200, call("/api/profiles/$s", "DELETE").code)
        assertEquals(setOf(x, m), call("/api/profiles").arr().objs().map { it.s("id") }.toSet())
    }

    @Test
    fun invalidProfilesAreRefusedWithTheirReason() {
        // Each body lacks or breaks one rule, such as a MAC with five groups or an ftp URL. The
        // expected text is matched with contains, so the server's message may carry more words.
        val cases = mapOf(
            jo("type" to "m3u", "url" to "http://a/") to "name and type required",
            jo("name" to "n", "url" to "http://a/") to "name and type required",
            jo("name" to "n", "type" to "stalker", "url" to "http://a/", "mac" to "00:1A:79:00:00") to "MAC like 00:1A:79",
            jo("name" to "n", "type" to "xtream", "url" to "http://a/") to "Xtream needs URL, username, password",
            jo("name" to "n", "type" to "m3u") to "M3U needs a URL",
            jo("name" to "n", "type" to "m3u", "url" to "ftp://a/list") to "URL must start with http:// or https://",
        )
        for ((body, msg) in cases) {
            val r = post("/api/profiles", body)
            assertEquals(400, r.code)
            assertTrue(r.body, r.obj().s("error").contains(msg))
        }
        // None of the refused bodies may have been stored.
        assertEquals(0, call("/api/profiles").arr().length())
    }

    @Test
    fun pinUnlocksForItsTokenAndGuardsItsOwnChanges() {
        // A PIN with a letter and a three-digit PIN are refused with 400, and only a four-digit
        // one is accepted.
        assertEquals(400, post("/api/pin/set", jo("pin" to "12a4")).code)
        assertEquals(400, post("/api/pin/set", jo("pin" to "123")).code)
        assertEquals(200, post("/api/pin/set", jo("pin" to "1234")).code)
        assertTrue(call("/api/pin").obj().getBoolean("set"))
        // changing it needs the current PIN
        assertEquals(403, post("/api/pin/set", jo("pin" to "5678", "current" to "0000")).code)

        // The wrong PINs in this test stay under the five that lock the PIN calls, so every later
        // call still gets a real answer.
        assertEquals(403, post("/api/pin/verify", jo("pin" to "9999")).code)
        val token = post("/api/pin/verify", jo("pin" to "1234")).obj().getString("token")
        // The unlock belongs to the token sent as u, and the next line shows that the same request
        // without it stays locked.
        assertTrue(call("/api/pin?u=$token").obj().getBoolean("unlocked"))
        assertFalse(call("/api/pin").obj().getBoolean("unlocked"))
        // lock takes the token in the body and ends only that unlock.
        post("/api/pin/lock", jo("token" to token))
        assertFalse(call("/api/pin?u=$token").obj().getBoolean("unlocked"))

        assertEquals(403, post("/api/pin/remove", jo("pin" to "0000")).code)
        assertEquals(200, post("/api/pin/remove", jo("pin" to "1234")).code)
        assertFalse(call("/api/pin").obj().getBoolean("set"))
    }

    @Test
    fun fiveWrongPinsLockEveryPinCall() {
        post("/api/pin/set", jo("pin" to "1234"))
        // Each of the five wrong tries is still answered 403, and the lock starts from the sixth
        // call.
        repeat(5) { assertEquals(403, post("/api/pin/verify", jo("pin" to "0000")).code) }
        // After the lock, even the right PIN gets 429, on every PIN route including lock.
        for (sub in listOf("verify", "set", "remove", "lock")) {
            val r = post("/api/pin/$sub", jo("pin" to "1234"))
            assertEquals(429, r.code)
            assertTrue(r.obj().s("error").startsWith("Too many wrong PINs"))
        }
    }

    @Test
    fun wrongPinsSentTogetherStillLockAfterFive() {
        post("/api/pin/set", jo("pin" to "1234"))
        // Twelve wrong verifies are sent at the same moment from twelve threads.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(12)
        val codes = pool.invokeAll(List(12) { java.util.concurrent.Callable { post("/api/pin/verify", jo("pin" to "0000")).code } })
            .map { it.get() }
        pool.shutdown()
        // 12 = 5 + 7. Only five can be judged as wrong before the lock. If two requests could read
        // the same count of failures, more than five would get 403.
        assertEquals(5, codes.count { it == 403 })
        assertEquals(7, codes.count { it == 429 })
    }

    @Test
    fun diagShowsTheLastCrash() {
        // Before any crash, the text ends with "last crash: none".
        assertTrue(call("/api/diag").obj().s("text").contains("StreamDeck 1.0.4 (live)"))
        assertTrue(call("/api/diag").obj().s("text").endsWith("last crash: none"))
        // This calls the handler MainActivity installed, with no thread dying. The handler writes
        // the stack trace, cut to 2000 characters, into crash.log, and then passes the exception
        // on to whatever handler was there before.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val text = call("/api/diag").obj().s("text")
        assertTrue(text, text.contains("IllegalStateException: boom"))
    }
}
