/*
 * Runs each provider-backed API of the server against ProviderStub: connect, live, guide, epg,
 * vodcats, vodlist, series, link, the /proxy addresses link returns, and refresh. Most checks
 * repeat over a Stalker, an Xtream and an M3U profile, so the three must answer in the same shape.
 * Expected names, counts and ids follow from the catalogue as ProviderStub serves it. Adult
 * content is checked both without a token and with the one from unlock.
 */
package club.lorravex.streamdeck

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each provider-backed job through MainActivity's server, against the provider stand-in. */
class ProviderJobsTest : AppTest() {
    /**
     * connect's four fields, in a fixed order, so that a single list comparison covers an account.
     */
    private fun info(o: org.json.JSONObject) = listOf("name", "status", "expires", "tariff").map { o.s(it) }

    @Test
    fun connectGivesTheAccountOrTheProvidersError() {
        assertEquals(listOf("Demo Box", "Active", "2027-06-30", "Full HD"), info(call("/api/${stalker()}/connect").obj()))
        // "0/2 connections" pairs the active_cons "0" that ProviderStub always sends with the
        // account's max_connections.
        assertEquals(listOf("demo", "Active", "2027-06-30", "0/2 connections"), info(call("/api/${xtream()}/connect").obj()))
        // The M3U profile has no account, only a count of its entries, and the playlist lists one
        // entry per channel.
        assertEquals(listOf("M3U playlist", "6 entries", "", ""), info(call("/api/${m3u()}/connect").obj()))

        // ProviderStub answers a wrong password with user_info auth 0.
        assertEquals("Authentication failed — check username/password",
            call("/api/${xtream(password = "wrong")}/connect").obj().s("error"))
        // A MAC with no account gets an empty handshake reply from ProviderStub, so there is no
        // token to continue with.
        assertTrue(call("/api/${stalker(mac = "00:1A:79:99:99:99")}/connect").obj().s("error").startsWith("Handshake failed"))
        // player_api.php without credentials answers JSON, which is not a playlist.
        assertEquals("Not an M3U playlist", call("/api/${m3u("$stubUrl/player_api.php")}/connect").obj().s("error"))
    }

    @Test
    fun liveHidesAdultGroupsUntilUnlocked() {
        val token = unlock()
        // the portal flags "Late Night" as censored; "XXX Adults" is caught by its name everywhere
        for ((id, hidden) in listOf(stalker() to 2, xtream() to 1, m3u() to 1)) {
            // Locked lists drop the hidden channels: Stalker keeps 6 - 2 = 4, and Xtream and M3U
            // keep 6 - 1 = 5.
            val locked = call("/api/$id/live").obj()
            assertEquals(hidden, locked.getInt("hidden"))
            assertEquals(6 - hidden, locked.getJSONArray("channels").length())
            // The adult group itself is gone as well, not only its channels.
            assertFalse(locked.getJSONArray("groups").objs().any { it.s("name") == "XXX Adults" })
            val open = call("/api/$id/live?u=$token").obj()
            val channels = open.getJSONArray("channels").objs()
            // With the token, all six come back in catalogue order for every type.
            assertEquals(listOf("World News", "Business Live", "Football One", "Tennis Court", "Midnight Lounge", "Hot Nights"),
                channels.map { it.s("name") })
            // The channels that were hidden come back flagged as adult.
            assertEquals(hidden, channels.count { it.optBoolean("adult") })
            assertEquals(4, open.getJSONArray("groups").length())
        }
    }

    @Test
    fun guideAndEpgGiveWhatIsOnNow() {
        // ProviderStub lays out the guide from midnight UTC, so some entry is always on air at
        // now.
        val now = System.currentTimeMillis() / 1000
        for (id in listOf(stalker(), xtream())) {
            val guide = call("/api/$id/guide?ids=101,201").obj()
            for (ch in listOf("101", "201")) {
                val first = guide.getJSONArray(ch).getJSONObject(0)
                // The first guide entry for each channel must be the one on air.
                assertTrue(first.getLong("start") <= now && now < first.getLong("end"))
            }
            val epg = call("/api/$id/epg?id=202").arr().objs()
            // Xtream titles arrive from ProviderStub in Base64, so this checks only that they are
            // present and that each entry ends after it starts.
            assertTrue(epg.size > 1 && epg.all { it.s("title").isNotEmpty() && it.getLong("start") < it.getLong("end") })
        }
        // M3U has no guide, so the asked id maps to an empty array.
        assertEquals(0, call("/api/${m3u()}/guide?ids=1").obj().getJSONArray("1").length())

        // the portal's bulk guide covers channels not asked for yet, even once the portal is gone
        val portal = stalker()
        call("/api/$portal/guide?ids=101")
        // With ProviderStub stopped, any new upstream fetch fails, so a non-empty answer for 202
        // must come from what was kept after the 101 call.
        stub.stop()
        assertTrue(call("/api/$portal/guide?ids=202").obj().getJSONArray("202").length() > 0)
    }

    @Test
    fun vodCategoriesAndPagesHideAdultContentUntilUnlocked() {
        val token = unlock()
        // Stalker pages come in ProviderStub's page size of 4, while Xtream answers in pages of
        // 40.
        for ((id, perPage) in listOf(stalker() to 4, xtream() to 40)) {
            // Without the token, the adult category is left out: 2 of 3 are shown.
            assertEquals(listOf("Action", "Comedy"), call("/api/$id/vodcats?kind=vod").arr().objs().map { it.s("name") })
            assertEquals(3, call("/api/$id/vodcats?kind=vod&u=$token").arr().length())
            assertEquals(listOf("Drama"), call("/api/$id/vodcats?kind=series").arr().objs().map { it.s("name") })

            val action = call("/api/$id/vodlist?kind=vod&cat=10").obj()
            // Category 10 holds five films, so one page shows min(5, perPage): 4 for Stalker and 5
            // for Xtream.
            assertEquals(5, action.getInt("total"))
            assertEquals(perPage, action.getInt("perPage"))
            assertEquals(minOf(5, perPage), action.getJSONArray("items").length())
            // Only Stalker has a second page, and it holds the fifth film.
            if (perPage == 4) assertEquals(listOf("Last Stand"),
                call("/api/$id/vodlist?kind=vod&cat=10&page=2").obj().getJSONArray("items").objs().map { it.s("name") })
            // cat=* searches every category, and the lowercase "chase" matches both names
            // regardless of case.
            assertEquals(setOf("Night Chase", "Road Trip Chase"),
                call("/api/$id/vodlist?kind=vod&cat=*&q=chase").obj().getJSONArray("items").objs().map { it.s("name") }.toSet())

            // Category 12 is the adult one: empty without the token and filled with it.
            assertEquals(0, call("/api/$id/vodlist?kind=vod&cat=12").obj().getJSONArray("items").length())
            assertEquals("Erotic Tales", call("/api/$id/vodlist?kind=vod&cat=12&u=$token").obj()
                .getJSONArray("items").getJSONObject(0).s("name"))
            val shows = call("/api/$id/vodlist?kind=series&cat=*").obj()
            assertEquals(2, shows.getInt("total"))
            assertEquals(listOf("Harbour Town", "Old Reels"), shows.getJSONArray("items").objs().map { it.s("name") })
        }
    }

    @Test
    fun seriesListsEpisodesBySeason() {
        // Xtream's series info groups episodes by season: three in season 1 and two in season 2.
        val xtreamEps = call("/api/${xtream()}/series?id=801&kind=series").obj().getJSONArray("episodes").objs()
        assertEquals(listOf(1, 1, 1, 2, 2), xtreamEps.map { it.getInt("season") })
        assertEquals("Storm", xtreamEps[1].s("title"))

        val portal = stalker()
        // For Stalker, the seasons and episodes come from get_ordered_list called with the show
        // id, then a season id, then an episode id.
        val eps = call("/api/$portal/series?id=801&kind=series&cmd=/media/801.mpg").obj().getJSONArray("episodes").objs()
        assertEquals(listOf("Arrival", "Storm", "Lighthouse", "Return", "Tide"), eps.map { it.s("title") })
        // The ids follow ProviderStub's scheme: the fourth episode is season 2's first, so the
        // season id is 801 + 2 and the episode id is that season id + "01".
        assertEquals(listOf("801", "8012", "801201"), listOf("show", "sid", "eid").map { eps[3].s(it) })
        // a series listed with episode numbers only falls back to its sl list
        val flat = call("/api/$portal/series?id=802&kind=series&cmd=/media/802.mpg&sl=" + enc("[1,2,3]"))
            .obj().getJSONArray("episodes").objs()
        // ProviderStub gives a flat show no seasons, so the episodes are numbered 1 to 3 from sl,
        // and all of them share the show's cmd.
        assertEquals(listOf("1", "2", "3"), flat.map { it.s("series") })
        assertEquals("/media/802.mpg", flat[0].s("cmd"))
    }

    @Test
    fun linkGivesAPlayableProxyAddress() {
        val portal = stalker()
        val x = xtream()
        // Each path is paired with the upstream URL its /proxy address must lead to. For Stalker,
        // live links come absolute from create_link, a film's cmd is relative to the portal, and
        // an episode uses the file_ cmd form. For Xtream, the URL is built from the username, the
        // password, the id and ext. M3U entry 1 is channel 101.
        val links = listOf(
            "/api/$portal/link?kind=live&id=101" to "$stubUrl/stream/101.m3u8",
            "/api/$portal/link?kind=vod&id=501&cmd=/media/501.mpg" to "$stubUrl/stream/501.ts",
            "/api/$portal/link?kind=series&id=801102&show=801&sid=8011&eid=801102&cmd=/media/file_801102.mpg" to "$stubUrl/stream/801102.ts",
            "/api/$x/link?kind=live&id=101" to "$stubUrl/live/demo/demo123/101.m3u8",
            "/api/$x/link?kind=vod&id=501&ext=mp4" to "$stubUrl/movie/demo/demo123/501.mp4",
            "/api/$x/link?kind=series&id=801102&ext=mp4" to "$stubUrl/series/demo/demo123/801102.mp4",
            "/api/${m3u()}/link?kind=live&id=1" to "$stubUrl/stream/101.m3u8",
        )
        for ((path, upstream) in links) {
            val r = call(path).obj()
            // target decodes the u parameter, so this checks that the proxy leads to exactly that
            // upstream.
            assertEquals(path, upstream, target(r.s("url")))
            // kind is "hls" only for .m3u8 upstreams and "ts" for every other, even mp4.
            assertEquals(if (upstream.endsWith("m3u8")) "hls" else "ts", r.s("kind"))
            // Fetching the proxy address must reach the upstream and succeed.
            assertEquals(200, call(r.s("url")).code)
        }
    }

    @Test
    fun adultLinksAreLockedUntilUnlocked() {
        val token = unlock()
        val x = xtream()
        val live = call("/api/$x/link?kind=live&id=401")
        // Channel 401 counts as adult: without the token its link is refused with 403 and locked
        // set to true.
        assertEquals(403, live.code)
        assertTrue(live.obj().getBoolean("locked"))
        assertEquals(200, call("/api/$x/link?kind=live&id=401&u=$token").code)
        // The film list is fetched before the link is asked for. Film 521 is then refused without
        // the token and given with it.
        call("/api/$x/vodlist?kind=vod&cat=*")
        assertEquals(403, call("/api/$x/link?kind=vod&id=521&ext=mp4").code)
        assertEquals(200, call("/api/$x/link?kind=vod&id=521&ext=mp4&u=$token").code)
    }

    @Test
    fun proxyRewritesPlaylistsAndPassesRanges() {
        val x = xtream()
        val playlist = call(call("/api/$x/link?kind=live&id=201").obj().s("url"))
        assertEquals(200, playlist.code)
        val lines = playlist.body.lines().filter { it.isNotBlank() }
        assertEquals("#EXTM3U", lines[0])
        val segments = lines.filter { !it.startsWith("#") }
        // ProviderStub's playlist names three segments relative to itself. Each must come back
        // resolved against the upstream and wrapped in a /proxy address.
        assertEquals(3, segments.size)
        assertTrue(segments.all { it.startsWith("/proxy?") && target(it).startsWith("$stubUrl/live/demo/demo123/201/") })
        val map = Regex("URI=\"([^\"]+)\"").find(playlist.body)!!.groupValues[1]
        // The EXT-X-MAP URI is rewritten the same way.
        assertEquals("$stubUrl/live/demo/demo123/201/init.ts", target(map))
        val segment = call(segments[0])
        // A segment path holds a slash, so ProviderStub sends 16 packets of 188 bytes: 3008 bytes.
        assertEquals(16 * 188, segment.bytes.size)

        val film = call("/api/$x/link?kind=vod&id=502&ext=mp4").obj().s("url")
        // The film is 64 packets, 12032 bytes. The range 188-375 is exactly the second packet, so
        // 188 bytes come back, starting with sync byte 0x47. The Range header is passed upstream,
        // and the 206 status and Content-Range header are passed back.
        val part = call(film, headers = mapOf("Range" to "bytes=188-375"))
        assertEquals(206, part.code)
        assertEquals("bytes 188-375/${64 * 188}", part.headers["Content-Range"])
        assertEquals(188, part.bytes.size)
        assertEquals(0x47.toByte(), part.bytes[0])
    }

    @Test
    fun refreshMakesTheNextLiveCallFetchAfresh() {
        val x = xtream()
        // The first live call fetches the list.
        assertEquals(200, call("/api/$x/live").code)
        stub.stop()
        // This call still succeeds with ProviderStub stopped, so the list is served from what the
        // server kept.
        assertEquals(200, call("/api/$x/live").code)
        call("/api/$x/refresh")
        val r = call("/api/$x/live")
        // After refresh, the next call must go upstream and fails with 500.
        assertEquals(500, r.code)
        assertTrue(r.obj().s("error").startsWith("Cannot reach"))
    }
}
