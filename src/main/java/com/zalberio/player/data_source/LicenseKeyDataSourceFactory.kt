package com.zalberio.player.data_source

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

/**
 * Makes sources that answer every open, whatever its URI, with the encryption key bytes.
 */
class LicenseKeyDataSourceFactory(
    private val encryptionKey: ByteArray,
    private val isNetwork: Boolean,
) : DataSource.Factory {
    override fun createDataSource(): DataSource = LicenseKeyDataSource(encryptionKey, isNetwork)
}

private class LicenseKeyDataSource(
    private val encryptionKey: ByteArray,
    isNetwork: Boolean,
) : BaseDataSource(isNetwork) {
    private var uri: Uri? = null
    private var position = 0

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        position = 0
        transferStarted(dataSpec)
        return encryptionKey.size.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val count = minOf(length, encryptionKey.size - position)
        if (count == 0) return C.RESULT_END_OF_INPUT
        System.arraycopy(encryptionKey, position, buffer, offset, count)
        position += count
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        if (uri == null) return
        uri = null
        transferEnded()
    }
}
