package com.wellanix.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val CONNECT_TIMEOUT_MS = 8_000

private const val MAX_REDIRECT_HOPS = 5

internal const val READ_TIMEOUT_MS = 8_000

private const val USER_AGENT = "Mozilla/5.0 (Android) WellaNix/1.0"

// PREFERRED_CIPHER_SUITES — forward-secret AEAD (GCM / ChaCha20-Poly1305) first,
// ECDHE non-AEAD next, plain RSA key transport last.
internal val PREFERRED_CIPHER_SUITES = arrayOf(
    // TLS 1.3
    "TLS_AES_128_GCM_SHA256",
    "TLS_AES_256_GCM_SHA384",
    "TLS_CHACHA20_POLY1305_SHA256",
    // TLS 1.2 ECDHE + AEAD
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
    // TLS 1.2 ECDHE + non-AEAD
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
    // Plain RSA key transport — no forward secrecy.
    "TLS_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_RSA_WITH_AES_128_CBC_SHA",
    "TLS_RSA_WITH_AES_256_CBC_SHA",
)

// serviceBaseUrl — [realBase], or the base URL in the system property wellanix.serviceBaseUrl when
// it is set, so a local stand-in can answer for the route, tile and place-search hosts.
internal fun serviceBaseUrl(realBase: String): String = System.getProperty("wellanix.serviceBaseUrl") ?: realBase

// modernTlsSocketFactory — builds a TLSv1.2 context and wraps its socket factory
// in [TlsEnforcingSocketFactory].
@Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
private fun modernTlsSocketFactory(): SSLSocketFactory {
    // Null key and trust managers select the installed defaults.
    val ctx = SSLContext.getInstance("TLSv1.2").also { it.init(null, null, SecureRandom()) }
    return TlsEnforcingSocketFactory(ctx.socketFactory)
}

// applyTls — installs the enforcing factory on an HTTPS connection; no-op for
// non-TLS. Failures while building the factory are ignored.
private fun HttpURLConnection.applyTls() {
    if (this is HttpsURLConnection) {
        // If building the factory throws, the connection keeps its default factory.
        runCatching { sslSocketFactory = modernTlsSocketFactory() }
    }
}

// httpGetText — GETs [url] and returns the body as UTF-8 text, or null on any failure.
// Timeouts: [CONNECT_TIMEOUT_MS]/[READ_TIMEOUT_MS] = 8 s.
suspend fun httpGetText(url: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        // A non-HTTP scheme fails this cast, and runCatching turns that into null.
        val conn = URL(url).openConnection() as HttpURLConnection
        // Must run before anything opens the connection, because the socket factory cannot be
        // replaced once connected.
        conn.applyTls()
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.setRequestProperty("User-Agent", USER_AGENT)
        // For status 400 and above, inputStream throws, so error bodies also yield null.
        conn.inputStream.bufferedReader().use { it.readText() }
    }.getOrNull()
}

// resolveRedirectUrl — follows up to [MAX_REDIRECT_HOPS] redirects manually (HEAD requests).
suspend fun resolveRedirectUrl(url: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        var current = url
        for (hop in 0 until MAX_REDIRECT_HOPS) {
            val conn = URL(current).openConnection() as HttpURLConnection
            conn.applyTls()
            // Redirects are turned off so each 3xx reaches this loop instead of being followed by
            // the platform.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", USER_AGENT)
            // HEAD fetches headers only, so no response body is downloaded per hop.
            conn.requestMethod = "HEAD"
            val code = conn.responseCode
            // Any non-3xx status, including 4xx or 5xx, ends the loop with that URL as the result.
            if (code !in 300..399) {
                conn.disconnect()
                break
            }
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // A 3xx without Location, such as 304, ends the loop at the URL that produced it.
            if (location.isNullOrBlank()) break
            current = when {
                location.startsWith("http") -> location
                else -> URL(URL(current), location).toString()
            }
        }
        // After five hops without a settled answer, this is the last Location received, which was
        // never requested itself.
        current
    }.getOrNull()
}
