package club.lorravex.streamdeck

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start command: runs MainActivity under Robolectric and serves until stopped. Not a test. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun serve() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("StreamDeck is serving its UI at ${loadedUrl(activity)} (Ctrl-C stops it)")
        // Sleeps for good so the server keeps serving. This run never ends by itself.
        Thread.sleep(Long.MAX_VALUE)
    }
}
