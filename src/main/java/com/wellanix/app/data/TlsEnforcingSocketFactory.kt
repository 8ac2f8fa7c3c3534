/*
 * Wraps another SSL socket factory and restricts the sockets it creates. Each overridden
 * createSocket delegates and then passes the result through enforce, while the cipher suite lists
 * come straight from the delegate. For SSL sockets, enforce narrows the enabled protocols to TLS
 * 1.2 and 1.3 and the cipher suites to the supported entries of PREFERRED_CIPHER_SUITES. Either
 * setting is left untouched when its filtered list is empty.
 */
package com.wellanix.app.data

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class TlsEnforcingSocketFactory(
    private val delegate: SSLSocketFactory,
) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        delegate.createSocket(s, host, port, autoClose).enforce()

    override fun createSocket(host: String, port: Int): Socket =
        delegate.createSocket(host, port).enforce()

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).enforce()

    override fun createSocket(host: InetAddress, port: Int): Socket =
        delegate.createSocket(host, port).enforce()

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort).enforce()

    private fun Socket.enforce(): Socket {
        if (this is SSLSocket) {
            // Only offer TLS 1.2+ to the server — prevents negotiation of TLS 1.0/1.1
            val wantedProtocols = supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }
            // An empty match keeps the delegate's defaults rather than enabling no protocols.
            if (wantedProtocols.isNotEmpty()) enabledProtocols = wantedProtocols.toTypedArray()

            val supported = supportedCipherSuites.toSet()
            // The resulting order follows PREFERRED_CIPHER_SUITES, not the socket's own list.
            val selected = PREFERRED_CIPHER_SUITES.filter { it in supported }
            if (selected.isNotEmpty()) enabledCipherSuites = selected.toTypedArray()
        }
        return this
    }
}
