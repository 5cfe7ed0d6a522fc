package club.lorravex.streamdeck

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import java.io.File

/** Starts the local server and shows its UI in a full-screen WebView. */
class MainActivity : Activity() {
    private var server: AppServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the last crash for the diagnostics page, then let the previous handler act.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Resolved once here, so the handler only writes. The stack trace is cut to 2000
        // characters.
        val crashLog = File(filesDir, "crash.log")
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                crashLog.writeText("${java.util.Date()}\n${Log.getStackTraceString(e).take(2000)}")
            } catch (_: Exception) {
            }
            // Write errors are swallowed above so that the previous handler still runs.
            previous?.uncaughtException(t, e)
        }

        val srv = AppServer(this)
        srv.start()
        server = srv
        // getCurrentWebViewPackage exists only from API 26; on older devices Diag.webview keeps
        // whatever it had.
        if (Build.VERSION.SDK_INT >= 26) WebView.getCurrentWebViewPackage()?.versionName?.let { Diag.webview = it }

        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        setContentView(web)
        // The port is only known after start(), so the page address is built from the running
        // server.
        web.loadUrl("http://127.0.0.1:${srv.listeningPort}/")
    }

    override fun onDestroy() {
        // server stays null if onCreate failed before it was assigned.
        server?.stop()
        super.onDestroy()
    }
}
