/*
 * Gathers diagnostics into one text block: the WebView version and recent event notes that other
 * code sets, plus the current heap use and the start of any crash.log, all assembled by text.
 */
package club.lorravex.streamdeck

import android.content.Context
import android.os.Build
import java.io.File

/** In-app diagnostics: WebView/heap info + a rolling log buffer. */
object Diag {
    @Volatile var webview: String = ""
    @Volatile var notes: String = ""        // rolling recent events (newest first)

    /**
     * Puts the new event in front and keeps only the first 1500 characters, so the oldest events
     * are the ones cut off.
     */
    fun note(s: String) { notes = (s + "\n" + notes).take(1500) }

    fun text(ctx: Context): String {
        val rt = Runtime.getRuntime()
        // 1048576 is the number of bytes in a MiB, and integer division truncates, so 1.9 MB used
        // shows as 1.
        val used = (rt.totalMemory() - rt.freeMemory()) / 1048576
        val max  = rt.maxMemory() / 1048576
        val crash = try {
            val f = File(ctx.filesDir, "crash.log")
            // Shows only the first 900 characters of the crash log; a read error gives
            // "unreadable" instead of failing the whole report.
            if (f.exists()) f.readText().take(900) else "none"
        } catch (e: Exception) { "unreadable" }
        return "StreamDeck ${BuildConfig.VERSION_NAME} (${BuildConfig.CHANNEL}) · Android ${Build.VERSION.SDK_INT} · ${Build.MODEL} · WebView $webview\n" +
               "heap $used/$max MB\n" +
               (if (notes.isNotEmpty()) "events:\n$notes\n" else "") +
               "last crash: $crash"
    }
}
