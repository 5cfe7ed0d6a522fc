package club.lorravex.streamdeck

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start command: runs MainActivity under Robolectric and serves until stopped. Not a test. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun serve() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("StreamDeck is serving its UI at ${shadowOf(web).lastLoadedUrl} (Ctrl-C stops it)")
        Thread.sleep(Long.MAX_VALUE)
    }
}
