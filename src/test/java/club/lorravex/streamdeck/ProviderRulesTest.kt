/*
 * Checks provider rules the jobs rest on: finding the Stalker portal path from a bare host, and
 * logging in again when a second profile with the same MAC takes the session. It also covers
 * Stalker link fallbacks, taking the Xtream server root from a pasted player_api.php address, and
 * M3U playlists with #EXTGRP groups.
 */
package club.lorravex.streamdeck

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The provider rules that the jobs rest on. */
class ProviderRulesTest : AppTest() {
    @Test
    fun stalkerFindsThePortalPathAndReauthenticatesALostSession() {
        // given without /stalker_portal, the portal is found among the candidate endpoints
        val first = stalker(url = stubUrl)
        assertEquals("Demo Box", call("/api/$first/connect").obj().s("name"))
        // a second box with the same MAC takes over the portal session; the first logs in again
        val second = stalker()
        assertEquals("Demo Box", call("/api/$second/connect").obj().s("name"))
        // ProviderStub keeps one token per MAC, so the second handshake voided the first profile's
        // token. Six channels mean the first profile got a new one.
        assertEquals(6, call("/api/$first/live?u=${unlock()}").obj().getJSONArray("channels").length())
    }

    @Test
    fun stalkerLinksTryTheFileVariantAndReportNothingToPlay() {
        val portal = stalker()
        // ProviderStub resolves an episode number only with a /media/file_<id>.mpg cmd, so episode
        // 802102 is reached only through the file_ form of /media/802.mpg.
        val episode = call("/api/$portal/link?kind=series&id=802:2&cmd=/media/802.mpg&series=2").obj()
        assertEquals("$stubUrl/stream/802102.ts", target(episode.s("url")))
        // Channel 999 is not in the catalogue, so create_link answers nothing_to_play. The server
        // turns this into a 500 whose error ends with that code in brackets.
        val none = call("/api/$portal/link?kind=live&id=999&cmd=" + enc("ffmpeg http://localhost/ch/999_"))
        assertEquals(500, none.code)
        assertTrue(none.obj().s("error").endsWith("[nothing_to_play]"))
    }

    @Test
    fun xtreamTakesTheServerRootFromAPastedApiUrl() {
        val x = xtream(url = "$stubUrl/player_api.php?username=demo&password=demo123")
        assertEquals("demo", call("/api/$x/connect").obj().s("name"))
        assertEquals(5, call("/api/$x/live").obj().getJSONArray("channels").length())
    }

    @Test
    fun m3uTakesExtgrpGroupsAndTvgNames() {
        val live = call("/api/${m3u("$stubUrl/playlist.m3u?style=extgrp")}/live").obj()
        assertEquals(listOf("News", "Sports", "Late Night"), live.getJSONArray("groups").objs().map { it.s("name") })
        assertEquals("World News", live.getJSONArray("channels").getJSONObject(0).s("name"))
        assertEquals("News", live.getJSONArray("channels").getJSONObject(0).s("group"))
    }
}
