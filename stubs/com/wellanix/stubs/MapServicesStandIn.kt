// MapServicesStandIn — a local stand-in for the three outside services the app calls:
// router.project-osrm.org (routing), mt0.google.com (map tiles) and
// nominatim.openstreetmap.org (place search), none of which can be reached here.
// The tests and the README launcher start it on a free loopback port and point the app at it
// with the system property `wellanix.serviceBaseUrl`. Every answer is computed from the request:
// routes are straight lines with a point about every 100 m, tiles are single-colour PNGs,
// places come from a short list below.
package com.wellanix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object MapServicesStandIn {
    private const val ROUTE_PREFIX = "/route/v1/driving/"
    private const val EARTH_RADIUS_M = 6_371_000.0
    private const val SPEED_M_PER_S = 60_000.0 / 3_600.0 // 60 km/h
    private const val ROUTE_POINT_SPACING_M = 100.0
    private const val TILE_SIZE = 256
    private const val MAX_ZOOM = 22
    private const val LAND_RGB = 0xF2EFE9 // light beige
    private const val PARK_RGB = 0xD5E8D4 // light green

    private class Reply(val status: Int, val contentType: String? = null, val body: ByteArray = ByteArray(0))

    private class Place(val name: String, val lat: String, val lon: String, val displayName: String)

    // Searched in order; the first place whose name matches the query is the answer.
    private val places = listOf(
        Place("Brasília", "-15.7939", "-47.8828", "Brasília, Distrito Federal, Brasil"),
        Place("São Paulo", "-23.5505", "-46.6333", "São Paulo, São Paulo, Brasil"),
        Place("Rio de Janeiro", "-22.9068", "-43.1729", "Rio de Janeiro, Rio de Janeiro, Brasil"),
        Place("Belo Horizonte", "-19.9167", "-43.9345", "Belo Horizonte, Minas Gerais, Brasil"),
        Place("Curitiba", "-25.4284", "-49.2733", "Curitiba, Paraná, Brasil"),
        Place("Florianópolis", "-27.5954", "-48.5480", "Florianópolis, Santa Catarina, Brasil"),
        Place("Porto Alegre", "-30.0346", "-51.2177", "Porto Alegre, Rio Grande do Sul, Brasil"),
        Place("Salvador", "-12.9777", "-38.5016", "Salvador, Bahia, Brasil"),
        Place("Recife", "-8.0476", "-34.8770", "Recife, Pernambuco, Brasil"),
        Place("Manaus", "-3.1190", "-60.0217", "Manaus, Amazonas, Brasil"),
    )

    private val marks = Regex("\\p{M}+")
    private val spaces = Regex("\\s+")

    // Index 0 for even x+y, 1 for odd, so neighbouring tiles differ.
    private val tiles: Array<ByteArray> by lazy { arrayOf(solidPng(LAND_RGB), solidPng(PARK_RGB)) }

    private var baseUrl: String? = null

    /** Starts the server once per process and returns its base URL, e.g. `http://127.0.0.1:41234`. */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { task ->
            Thread(task, "map-services-stand-in").apply { isDaemon = true }
        }
        // HttpServer's dispatcher thread takes the daemon flag of the thread that calls start(),
        // so start it from a daemon thread as well: the stand-in never keeps the JVM alive.
        val starter = Thread { server.start() }
        starter.isDaemon = true
        starter.start()
        starter.join()
        val url = "http://127.0.0.1:${server.address.port}"
        baseUrl = url
        return url
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            answer(exchange)
        } catch (e: IllegalArgumentException) {
            Reply(400) // e.g. a malformed %-escape in the query
        } catch (e: RuntimeException) {
            Reply(500)
        }
        try {
            send(exchange, reply)
        } catch (e: IOException) {
            // The client went away; there is no one left to answer.
        } finally {
            exchange.close()
        }
    }

    private fun answer(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        if (method != "GET" && method != "HEAD") return Reply(404)
        val uri = exchange.requestURI
        val path = uri.path ?: ""
        return when {
            path.startsWith(ROUTE_PREFIX) -> route(path.substring(ROUTE_PREFIX.length))
            path == "/vt" || path.startsWith("/vt/") -> tile(path.removePrefix("/vt"), uri.rawQuery)
            path == "/search" -> search(uri.rawQuery)
            else -> Reply(404)
        }
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        if (reply.contentType != null) exchange.responseHeaders.set("Content-Type", reply.contentType)
        when {
            exchange.requestMethod == "HEAD" -> {
                // Same status and headers as GET, no body. HttpServer wants -1 for HEAD, so the
                // length the GET body would have goes in by hand.
                exchange.responseHeaders.set("Content-Length", reply.body.size.toString())
                exchange.sendResponseHeaders(reply.status, -1)
            }
            reply.body.isEmpty() -> exchange.sendResponseHeaders(reply.status, -1)
            else -> {
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.write(reply.body)
            }
        }
    }

    private fun json(text: String) = Reply(200, "application/json; charset=utf-8", text.toByteArray(StandardCharsets.UTF_8))

    // --- OSRM: /route/v1/driving/{lng1},{lat1};{lng2},{lat2} ---

    private fun route(coordinates: String): Reply {
        val points = coordinates.split(';')
        if (points.size != 2) return Reply(400)
        val from = parsePoint(points[0]) ?: return Reply(400)
        val to = parsePoint(points[1]) ?: return Reply(400)
        val distance = haversineMetres(from[1], from[0], to[1], to[0])
        val duration = distance / SPEED_M_PER_S
        // A full-overview geometry: points along the straight lng/lat line about every
        // ROUTE_POINT_SPACING_M, both ends given exactly as asked.
        val steps = ceil(distance / ROUTE_POINT_SPACING_M).toInt().coerceAtLeast(1)
        val line = (0..steps).joinToString(",") { i ->
            val point = if (i == steps) to else DoubleArray(2) { k -> from[k] + (to[k] - from[k]) * i / steps }
            "[${point[0]},${point[1]}]"
        }
        return json(
            "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\",\"coordinates\":" +
                "[$line]}," +
                "\"distance\":$distance,\"duration\":$duration}]}",
        )
    }

    /** "lng,lat" → [lng, lat], or null when either is missing or out of range. */
    private fun parsePoint(text: String): DoubleArray? {
        val parts = text.split(',')
        if (parts.size != 2) return null
        val lng = parts[0].trim().toDoubleOrNull() ?: return null
        val lat = parts[1].trim().toDoubleOrNull() ?: return null
        // The range checks also turn away NaN and the infinities.
        if (lng !in -180.0..180.0 || lat !in -90.0..90.0) return null
        return doubleArrayOf(lng, lat)
    }

    private fun haversineMetres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLambda = Math.toRadians(lng2 - lng1)
        val h = sin(dPhi / 2) * sin(dPhi / 2) + cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
        val a = h.coerceIn(0.0, 1.0) // rounding can push it just past 1 for antipodal points
        return EARTH_RADIUS_M * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    // --- Tiles: /vt/lyrs=m&hl=pt-BR&x={x}&y={y}&z={z}&s=Ga (parameters in the path) ---

    private fun tile(rest: String, rawQuery: String?): Reply {
        // The app puts the parameters in the path; a real query string is read too.
        val params = HashMap<String, String>()
        for (part in (rest.trimStart('/') + "&" + (rawQuery ?: "")).split('&')) {
            val eq = part.indexOf('=')
            if (eq > 0) params[part.substring(0, eq)] = part.substring(eq + 1)
        }
        val x = params["x"]?.toIntOrNull()
        val y = params["y"]?.toIntOrNull()
        val z = params["z"]?.toIntOrNull()
        if (x == null || y == null || z == null || z !in 0..MAX_ZOOM) return Reply(400)
        val count = 1 shl z
        if (x !in 0 until count || y !in 0 until count) return Reply(400)
        return Reply(200, "image/png", tiles[(x + y) % 2])
    }

    /** A TILE_SIZE×TILE_SIZE PNG of one colour: signature, IHDR (8-bit RGB), one IDAT, IEND. */
    private fun solidPng(rgb: Int): ByteArray {
        // Each scanline is filter byte 0 ("None") followed by the RGB triples.
        val row = ByteArray(1 + TILE_SIZE * 3)
        for (i in 0 until TILE_SIZE) {
            row[1 + i * 3] = (rgb shr 16).toByte()
            row[2 + i * 3] = (rgb shr 8).toByte()
            row[3 + i * 3] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream(row.size * TILE_SIZE)
        repeat(TILE_SIZE) { pixels.write(row) }

        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(pixels.toByteArray())
        deflater.finish()
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) {
            val n = deflater.deflate(buffer)
            compressed.write(buffer, 0, n)
        }
        deflater.end()

        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply {
            writeInt(TILE_SIZE) // width
            writeInt(TILE_SIZE) // height
            writeByte(8) // bits per sample
            writeByte(2) // colour type 2: RGB
            writeByte(0) // compression: deflate
            writeByte(0) // filter method 0
            writeByte(0) // no interlace
        }

        val png = ByteArrayOutputStream()
        val out = DataOutputStream(png)
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) // 0x89 "PNG" CR LF 0x1A LF
        writeChunk(out, "IHDR", header.toByteArray())
        writeChunk(out, "IDAT", compressed.toByteArray())
        writeChunk(out, "IEND", ByteArray(0))
        return png.toByteArray()
    }

    /** length, type, data, then the CRC-32 of type and data. */
    private fun writeChunk(out: DataOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray(StandardCharsets.US_ASCII)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        out.writeInt(data.size)
        out.write(typeBytes)
        out.write(data)
        out.writeInt(crc.value.toInt())
    }

    // --- Nominatim: /search?q=...&format=json&limit=1 ---

    private fun search(rawQuery: String?): Reply {
        val query = fold(queryParam(rawQuery, "q") ?: "")
        val place = if (query.isEmpty()) {
            null
        } else {
            places.firstOrNull { candidate ->
                val name = fold(candidate.name)
                query.contains(name) || name.contains(query)
            }
        }
        if (place == null) return json("[]")
        return json(
            "[{\"lat\":\"${place.lat}\",\"lon\":\"${place.lon}\",\"display_name\":\"${place.displayName}\"}]",
        )
    }

    /** The decoded value of [name] in a raw query string ('+' is a space), or null when absent. */
    private fun queryParam(rawQuery: String?, name: String): String? {
        if (rawQuery == null) return null
        for (pair in rawQuery.split('&')) {
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            if (formDecode(key) == name) return formDecode(if (eq < 0) "" else pair.substring(eq + 1))
        }
        return null
    }

    /**
     * URL-decodes [text] as UTF-8, '+' as space. HttpServer reads the request line one byte per
     * char, so a letter the client sent unescaped (the app leaves "í" as it is) arrives as its
     * UTF-8 bytes; those are escaped back to %XX first so they decode like the rest.
     * A malformed %-escape throws IllegalArgumentException.
     */
    private fun formDecode(text: String): String {
        val escaped = StringBuilder()
        for (c in text) {
            if (c.code < 0x80) escaped.append(c) else escaped.append(String.format("%%%02X", c.code and 0xFF))
        }
        return URLDecoder.decode(escaped.toString(), "UTF-8")
    }

    /** Lower case, accents dropped, runs of white space made one space. */
    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(marks, "")
            .lowercase(Locale.ROOT)
            .replace(spaces, " ")
            .trim()
}
