package http2

import okhttp3.internal.http2.ErrorCode
import okio.BufferedSource

/**
 * Per-stream callbacks for headers, data and resets. Each callback gets the stream id it concerns.
 */
interface Listener {

    /**
     * Handles the request headers of stream [streamId].
     */
    fun onRequestHeaders(streamId: Int, requestHeaders: List<*>): Boolean

    /**
     * Handles the response headers of stream [streamId].
     */
    fun onResponseHeaders(streamId: Int, responseHeaders: List<*>, inFinished: Boolean): Boolean

    /**
     * Handles [byteCount] bytes of data of stream [streamId] read from [source].
     * The default implementation of this method skips the received data.
     */
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, inFinished: Boolean): Boolean

    /**
     * Notification that the connection's peer reset stream [streamId].
     * The default implementation of this method takes no action.
     */
    fun onReset(streamId: Int, errorCode: ErrorCode)

    companion object {

        @JvmField
        val REFUSE_INCOMING_STREAMS: Listener = DefaultListener()

        private class DefaultListener : Listener {

            override fun onRequestHeaders(streamId: Int, requestHeaders: List<*>): Boolean {
                return true
            }

            override fun onResponseHeaders(
                streamId: Int,
                responseHeaders: List<*>,
                inFinished: Boolean
            ): Boolean {
                return true
            }

            /**
             * Skips the received data.
             */
            override fun onData(
                streamId: Int,
                source: BufferedSource,
                byteCount: Int,
                inFinished: Boolean
            ): Boolean {
                // Consumes exactly byteCount bytes, so the source is positioned past this stream's
                // data even though nothing reads it.
                source.skip(byteCount.toLong())
                return true
            }

            /**
             * Takes no action.
             */
            override fun onReset(streamId: Int, errorCode: ErrorCode) {
            }
        }
    }
}
