/*
 * Exception carrying a readable message for network and playlist failures.
 */
package club.lorravex.streamdeck

class NetError(msg: String) : Exception(msg)
