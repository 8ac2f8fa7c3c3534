package com.wellanix.app.data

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
