package com.zalberio.player.data_source

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Makes sources that read through the base factory's source, except URIs with the given scheme
 * (the HLS key URIs), which go to the license-key factory's source.
 */
class OnlineDataSourceFactory(
    private val baseFactory: DataSource.Factory,
    private val licenseKeyFactory: DataSource.Factory,
    private val scheme: String,
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        OnlineDataSource(baseFactory.createDataSource(), licenseKeyFactory.createDataSource(), scheme)
}

private class OnlineDataSource(
    private val baseDataSource: DataSource,
    private val licenseKeyDataSource: DataSource,
    private val scheme: String,
) : DataSource {
    private var dataSource: DataSource? = null

    override fun addTransferListener(transferListener: TransferListener) {
        baseDataSource.addTransferListener(transferListener)
        licenseKeyDataSource.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val source = if (dataSpec.uri.scheme == scheme) licenseKeyDataSource else baseDataSource
        dataSource = source
        return source.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        checkNotNull(dataSource).read(buffer, offset, length)

    override fun getUri(): Uri? = dataSource?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        dataSource?.responseHeaders ?: emptyMap()

    override fun close() {
        dataSource?.close()
        dataSource = null
    }
}
