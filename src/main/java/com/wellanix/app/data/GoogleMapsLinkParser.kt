package com.wellanix.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Extracts a (lat, lng) pair from a user-provided Google Maps reference.
 *
 * Supported formats:
 *
 * 1. Bare coordinate: `"-15.7942,-47.8825"` (with optional whitespace/spaces).
 * 2. Full URLs that contain embedded coordinates, e.g.:
 *    - `https://www.google.com/maps/place/-15.7942,-47.8825`
 *    - `https://www.google.com/maps/@-15.7942,-47.8825,15z`
 *    - `https://www.google.com/maps/dir/-23.55,-46.65/-15.79,-47.88`
 *    - `https://www.google.com/maps/@-15.7942,-47.8825,15z?data=...!3d-15.794!4d-47.882`
 * 3. Short shared links (`maps.app.goo.gl/xxx` or `goo.gl/maps/xxx`) — we try
 *    to follow the redirect. If the resolved URL contains embedded coordinates,
 *    we use them. Otherwise, if there's a `?daddr=` query parameter, we geocode
 *    it via Nominatim (OpenStreetMap) as a fallback.
 *
 * Among the coordinates embedded in the URL, the **last** one (rightmost match)
 * is preferred; the map viewport center is only used when no other coordinate
 * is present. If no coordinates are found anywhere, returns null.
 */
object GoogleMapsLinkParser {

    /** Matches a decimal coordinate pair on a Google Maps-style URL path. */
    private val pathCoordPattern = Regex(
        """/(-?\d{1,3}\.\d+),(-?\d{1,3}\.\d+)(?=[/,?]|$)""",
    )

    /** Matches the `!3dLAT!4dLNG` precision data prefix inside mapview URLs. */
    private val precisePattern = Regex("""!3d(-?\d+\.\d+)!4d(-?\d+\.\d+)""")

    /** Matches older `data=!1dLNG!2dLAT` markers. */
    private val dataLngLatPattern = Regex("""!1d(-?\d+\.\d+)!2d(-?\d+\.\d+)""")

    /** Matches the map viewport center commonly embedded in shared desktop URLs. */
    private val viewportPattern = Regex("""@(-?\d+\.\d+),(-?\d+\.\d+)""")

    /** Short shared links (`maps.app.goo.gl/...` or `goo.gl/maps/...`). */
    private val shortLinkPattern = Regex("""(maps\.app\.goo\.gl|goo\.gl/maps)/\S+""")

    /** Matches `?daddr=destination` query param in Google Maps direction URLs. */
    private val daddrPattern = Regex("""[?&]daddr=([^&]+)""")

    /** Bare coordinate pair on its own (no URL). */
    private val barePattern = Regex("""^\s*(-?\d{1,3}\.\d+)\s*,\s*(-?\d{1,3}\.\d+)\s*$""")

    /**
     * Tries to extract `(lat, lng)` from a URL or bare coordinate string.
     * For short links, resolves the redirect first and tries to geocode
     * the destination name via Nominatim if no coords are embedded.
     * Returns `null` when nothing recognizable is present.
     */
    suspend fun extractLatLng(rawInput: String): Pair<Double, Double>? {
        // Surrounding whitespace is dropped before matching; blank input returns null without any
        // network call.
        val input = rawInput.trim()
        if (input.isEmpty()) return null

        // 1. Bare "lat,lng"
        barePattern.find(input)?.let { m ->
            toLatLng(m.groupValues[1], m.groupValues[2])?.let { return it }
        }

        // 2. URL with embedded coords
        extractFromUrlText(input)?.let { return it }

        // 3. Short link — resolve through HTTP and try again on the final URL
        if (shortLinkPattern.containsMatchIn(input)) {
            // A short link whose redirect can't be resolved ends the lookup with null; the raw
            // text was already searched above.
            val resolved = resolveRedirectUrl(input) ?: return null
            // 3a. Try to extract coords from the resolved URL first
            extractFromUrlText(resolved)?.let { return it }
            // 3b. Try to geocode the destination name via Nominatim
            return geocodeDaddr(resolved)
        }

        // Reached only for text that is neither bare coordinates, a URL with coordinates, nor a
        // short link.
        return null
    }

    /**
     * Extracts the *last* coordinate pair mentioned in the URL, falling back
     * to the viewport center. Returns null when nothing parseable is present.
     */
    private fun extractFromUrlText(text: String): Pair<Double, Double>? {
        // Each match keeps its start offset, so the rightmost coordinate wins across all three
        // patterns, not just within one pattern.
        val all = buildList {
            pathCoordPattern.findAll(text).forEach { m ->
                toLatLng(m.groupValues[1], m.groupValues[2])?.let { add(m.range.first to it) }
            }
            precisePattern.findAll(text).forEach { m ->
                toLatLng(m.groupValues[1], m.groupValues[2])?.let { add(m.range.first to it) }
            }
            // data=!1d<LNG>!2d<LAT> — note the inverted order
            dataLngLatPattern.findAll(text).forEach { m ->
                toLatLng(m.groupValues[2], m.groupValues[1])?.let { add(m.range.first to it) }
            }
        }
        // The viewport center is consulted only when no path, !3d or !1d pair parsed; a match
        // rejected as out of range counts as none.
        all.maxByOrNull { it.first }?.let { return it.second }
        viewportPattern.find(text)?.let { m ->
            toLatLng(m.groupValues[1], m.groupValues[2])?.let { return it }
        }
        return null
    }

    /**
     * When a short Google Maps link redirects to a URL with a `?daddr=` query
     * parameter, this extracts the destination name and geocodes it via
     * Nominatim (OpenStreetMap).
     */
    private suspend fun geocodeDaddr(resolvedUrl: String): Pair<Double, Double>? {
        // A resolved URL without daddr gives null; no geocoding is attempted.
        val daddrMatch = daddrPattern.find(resolvedUrl) ?: return null
        val rawValue = daddrMatch.groupValues[1]

        // URL-decode the value (e.g. "Brasilia%20-%20States" → "Brasilia - States")
        val address = decodeUrlComponent(rawValue)

        // Already coordinates: no geocoding needed
        if (alreadyCoordPattern.matches(address.trim())) {
            return address.split(",").let { (lat, lng) -> toLatLng(lat.trim(), lng.trim()) }
        }

        // URL-encode for the Nominatim query parameter
        val encoded = address
            .split(" ")
            .joinToString("+") { it.encodeUrlComponent() }

        // limit=1 requests a single result, so only the first match is ever used.
        val nominatimUrl =
            "${serviceBaseUrl("https://nominatim.openstreetmap.org")}/search?q=$encoded&format=json&limit=1"

        val body = httpGetText(nominatimUrl) ?: return null

        // Nominatim returns a JSON array: [{"lat":"-15.79","lon":"-47.88",...}]
        return try {
            // Nominatim results carry many more fields than lat and lon, so unknown keys must be
            // ignored for decoding to succeed.
            val json = Json { ignoreUnknownKeys = true }
            val results = json.decodeFromString(ListSerializer(NominatimResult.serializer()), body)
            // An empty array means the address matched nothing.
            val first = results.firstOrNull() ?: return null
            // Nominatim sends lat and lon as JSON strings; a non-numeric value gives null.
            val lat = first.lat.toDoubleOrNull() ?: return null
            val lon = first.lon.toDoubleOrNull() ?: return null
            lat to lon
        } catch (_: Throwable) {
            // Malformed JSON or any other failure while decoding becomes null.
            null
        }
    }

    /** Bare "lat,lng" as the daddr value (skip geocoding) */
    private val alreadyCoordPattern = Regex("""^-?\d{1,3}\.\d+,\s*-?\d{1,3}\.\d+$""")

    /**
     * Values outside -90..90 latitude or -180..180 longitude are dropped, not clamped; "95.0,10.0"
     * yields null so the next pattern or step can try.
     */
    private fun toLatLng(latStr: String, lngStr: String): Pair<Double, Double>? {
        val lat = latStr.toDoubleOrNull() ?: return null
        val lng = lngStr.toDoubleOrNull() ?: return null
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return lat to lng
    }
}

/**
 * Decodes a single URL-encoded component (`+` and `%XX` → UTF-8).
 */
internal fun decodeUrlComponent(s: String): String {
    // Bytes are gathered first so multi-byte escapes like "%C3%A9" decode together into one
    // character.
    val bytes = mutableListOf<Byte>()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when (c) {
            '+' -> { bytes.add(' '.code.toByte()); i++ }
            '%' -> {
                val pair = (s.getOrNull(i + 1)?.toString() ?: "") +
                           (s.getOrNull(i + 2)?.toString() ?: "")
                val byteValue = pair.toIntOrNull(16)
                // Both hex digits must exist; a trailing "%A" is kept as literal text.
                if (byteValue != null && i + 2 < s.length) {
                    bytes.add(byteValue.toByte())
                    i += 3
                } else {
                    bytes.add(c.code.toByte())
                    i++
                }
            }
            else -> {
                // A literal character adds its UTF-8 bytes; a surrogate pair is taken whole.
                val end = if (c.isHighSurrogate() && s.getOrNull(i + 1)?.isLowSurrogate() == true) i + 2 else i + 1
                bytes.addAll(s.substring(i, end).encodeToByteArray().toList())
                i = end
            }
        }
    }
    // Invalid UTF-8 sequences decode to replacement characters rather than throwing.
    return bytes.toByteArray().decodeToString()
}

private const val HEX_DIGITS = "0123456789ABCDEF"

/**
 * Encodes a string for use in a URL query parameter value.
 * Keeps unreserved characters (ASCII letters, digits, `-`, `_`, `.`, `~`) literal,
 * percent-encodes everything else. Multi-byte UTF-8 characters are encoded
 * byte-by-byte.
 */
internal fun String.encodeUrlComponent(): String {
    val sb = StringBuilder()
    // Walking the UTF-8 bytes keeps a surrogate pair together as one four-byte character.
    for (b in encodeToByteArray()) {
        // Bytes are signed, so masking is needed: byte -61 becomes 195, written "%C3".
        val intVal = b.toInt() and 0xFF
        val ch = intVal.toChar()
        if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || ch in "-_.~") {
            sb.append(ch)
        } else {
            // Encode each UTF-8 byte of the character as %XX
            sb.append('%')
            sb.append(HEX_DIGITS[(intVal shr 4) and 0x0F])
            sb.append(HEX_DIGITS[intVal and 0x0F])
        }
    }
    return sb.toString()
}
