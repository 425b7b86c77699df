/*
 * Adjusts media3's default load error handling: loads get at least ten retries at a fixed 500 ms
 * interval, except parse errors and out-of-range reads, which fail at once.
 */
package com.zalberio.player

import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSourceException
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import java.io.IOException

@OptIn(UnstableApi::class)
class PlayerErrorHandlingPolicy : DefaultLoadErrorHandlingPolicy() {
    private companion object {
        const val RETRY_COUNT = 10
        const val RETRY_INTERVAL_MS = 500L
    }

    /**
     * The same minimum applies to every data type.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = RETRY_COUNT

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val exception: IOException = loadErrorInfo.exception
        // Parse errors and reads past the end of the resource are not retried
        return if (exception is ParserException || DataSourceException.isCausedByPositionOutOfRange(exception)) {
            // TIME_UNSET tells the loader to treat the error as fatal instead of scheduling a
            // retry.
            C.TIME_UNSET
        } else {
            RETRY_INTERVAL_MS
        }
    }
}
