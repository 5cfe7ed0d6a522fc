/*
 * Wraps any numeric HTTP code and reason text as a NanoHTTPD status.
 */
package club.lorravex.streamdeck

import fi.iki.elonen.NanoHTTPD

class RawStatus(private val code: Int, private val text: String) : NanoHTTPD.Response.IStatus {
    override fun getRequestStatus() = code
    override fun getDescription() = "$code $text"
}
