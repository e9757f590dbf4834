package http2

import java.io.IOException

/**
 * Thrown when a stream was reset with [errorCode].
 */
class StreamResetException(
        @JvmField val errorCode: FeedbackType
) : IOException("stream was reset: $errorCode")
