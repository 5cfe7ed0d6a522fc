package club.lorravex.streamdeck

import java.io.FilterInputStream
import java.io.InputStream
import okhttp3.Response

/** Closes the upstream OkHttp response together with the stream it feeds. */
internal class ClosingInputStream(private val resp: Response, stream: InputStream) : FilterInputStream(stream) {
    /**
     * The response is closed even if closing the stream throws.
     */
    override fun close() = try { super.close() } finally { resp.close() }
}
