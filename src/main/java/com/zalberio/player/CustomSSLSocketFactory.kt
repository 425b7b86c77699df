/*
 * Wraps an SSLSocketFactory so that every SSL socket it creates has TLS 1.1 and 1.2 enabled. Each
 * createSocket overload delegates to the wrapped factory and passes the result through
 * enableProtocols. That helper changes only SSLSocket instances and returns any other socket
 * untouched. The cipher suite getters pass straight through to the wrapped factory.
 */
package com.zalberio.player

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class CustomSSLSocketFactory(private val default: SSLSocketFactory) : SSLSocketFactory() {
    private companion object {
        @Suppress("DEPRECATION")
        const val TLS = "TLS"

        @Suppress("DEPRECATION")
        const val TLS1_1 = "TLSv1.1"

        @Suppress("DEPRECATION")
        const val TLS1_2 = "TLSv1.2"
    }

    constructor() : this(
        SSLContext.getInstance(TLS).let {
            // Null arguments make SSLContext.init fall back to the default key managers, trust
            // managers and secure random source.
            it.init(null, null, null)
            it.socketFactory
        }
    )

    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean) =
        default.createSocket(socket, host, port, autoClose).enableProtocols()

    override fun createSocket(host: String?, port: Int) =
        default.createSocket(host, port).enableProtocols()

    override fun createSocket(host: String?, port: Int, localAddress: InetAddress?, localPort: Int) =
        default.createSocket(host, port, localAddress, localPort).enableProtocols()

    override fun createSocket(address: InetAddress?, port: Int) =
        default.createSocket(address, port).enableProtocols()

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int) =
        default.createSocket(address, port, localAddress, localPort).enableProtocols()

    override fun getDefaultCipherSuites(): Array<String> = default.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = default.supportedCipherSuites

    private fun Socket.enableProtocols(): Socket {
        if (this is SSLSocket) {
            // Assigning the array replaces the socket's enabled list, so these two versions are
            // the only ones left enabled.
            @Suppress("DEPRECATION")
            enabledProtocols = arrayOf(TLS1_1, TLS1_2)
        }
        return this
    }
}
