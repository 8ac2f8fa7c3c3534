/*
 * Renders the convoy map as a Compose Canvas with layered text overlays. Raster tiles are loaded
 * on a background dispatcher into a snapshot map and drawn around the map center using Web
 * Mercator pixel math. Mesh lines, the active route, the destination pin and the rider markers are
 * then painted over the tiles in that order. Pan and pinch gestures are only forwarded to the
 * caller, which owns center and zoom, so the view changes only when new values are passed back in.
 * Name tags, the route summary and chat bubbles are ordinary composables, placed with the same
 * TileMath.latLngToScreen projection once the canvas size is known.
 */
package com.wellanix.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.GoogleTileConfig
import com.wellanix.app.data.RouteResult
import com.wellanix.app.data.createTileLoader
import com.wellanix.app.data.TileMath
import com.wellanix.app.ui.theme.brand600
import com.wellanix.app.ui.theme.emerald600
import com.wellanix.app.ui.theme.puckCyan
import com.wellanix.app.ui.theme.redEmergency
import com.wellanix.app.ui.theme.sleekBorder
import com.wellanix.app.ui.theme.sleekMapBg
import com.wellanix.app.ui.theme.textSlate800

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.tan

/** Lowest map zoom level. */
const val MAP_MIN_ZOOM = 3f

/** Highest map zoom level. */
const val MAP_MAX_ZOOM = 19f

/** Default map zoom level. */
const val MAP_DEFAULT_ZOOM = 16f

/** How long a rider's chat bubble stays on the map. */
const val CHAT_BUBBLE_DISPLAY_MS = 120_000L

/**
 * Stateless about the viewport: center and zoom come from the caller, and onGestureTransform
 * reports each gesture's zoom factor and pan in pixels so the caller can update them. Drawing and
 * projection use the integer part of zoom, so 16.7 renders as level 16.
 */
@Composable
fun ConvoyMapCanvas(
    riders: List<ConvoyRider>,
    selfRider: ConvoyRider,
    centerLat: Double,
    centerLng: Double,
    zoom: Float,
    destination: Pair<Double, Double>?,
    routeResult: RouteResult?,
    isEmergencyRoute: Boolean,
    onSelectRider: (ConvoyRider) -> Unit,
    onGestureTransform: (zoomDelta: Float, pan: Offset) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered once, so the same loader serves every tile reload for as long as this composable
    // stays in the composition.
    val tileLoader = remember { createTileLoader() }
    // Snapshot state map, so each bitmap added by loadConvoyTiles makes the Canvas redraw.
    val tileBitmaps = remember { mutableStateMapOf<String, ImageBitmap>() }
    // Truncates rather than rounds and clamps to the same 3..19 range as MAP_MIN_ZOOM and
    // MAP_MAX_ZOOM; every tile key and projection below uses this value.
    val displayZoomLevel = zoom.toInt().coerceIn(3, 19)
    // Stays zero until the first layout pass, and the overlay block checks for that before
    // projecting any positions.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }

    // Refreshed every second so expired chat bubbles disappear.
    var chatClockMs by remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    // Keyed on Unit, so this ticker starts once and is cancelled only when the composable leaves
    // the composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            chatClockMs = Clock.System.now().toEpochMilliseconds()
        }
    }

    // Restarts, and cancels the previous load, only when the center or the integer zoom changes,
    // so fractional pinch steps inside one level fetch nothing new.
    LaunchedEffect(centerLat, centerLng, displayZoomLevel) {
        withContext(Dispatchers.Default) {
            loadConvoyTiles(
                centerLng = centerLng,
                intZoom = displayZoomLevel,
                centerLat = centerLat,
                tileBitmaps = tileBitmaps,
                tileLoader = tileLoader
            )
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "MapPulses")

    // Radius grows from 16 to 80 px over 1.2 s and then jumps back, while radarAlpha fades from
    // 0.8 to 0 on the same timing, so each ring vanishes as it reaches full size.
    val radarRadius by infiniteTransition.animateFloat(
        initialValue = 16f,
        targetValue = 80f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "RadarRadius"
    )
    val radarAlpha by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "RadarAlpha"
    )
    // Reverse mode makes the self puck's halo breathe between 0.16 and 0.4 alpha instead of
    // jumping back.
    val puckHalo by infiniteTransition.animateFloat(
        initialValue = 0.16f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "PuckHalo"
    )

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The tap handler's pointerInput is keyed on riders and the view parameters, so it
        // restarts with fresh positions instead of hit-testing against stale ones.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { canvasSize = it }
                .pointerInput(Unit) {
                    // Pan and pinch are forwarded to the caller.
                    detectTransformGestures(panZoomLock = false) { _, pan, zoomChange, _ ->
                        onGestureTransform(zoomChange, pan)
                    }
                }
                .pointerInput(
                    riders, centerLat, centerLng, zoom,
                    block = ConvoyRidersTapHandler(
                        riders = riders,
                        centerLat = centerLat,
                        centerLng = centerLng,
                        intZoom = displayZoomLevel,
                        onSelectRider = onSelectRider
                    )
                )
        ) {
            // 1. Fondo base sólido
            drawRect(color = sleekMapBg, size = size)

            // 2. Mosaico de teselas del mapa
            drawTiles(
                tileBitmaps = tileBitmaps,
                centerLat = centerLat,
                centerLng = centerLng,
                zoomLevel = displayZoomLevel,
                width = size.width,
                height = size.height
            )

            // 3. Fallback si aún no hay teselas cargadas
            if (tileBitmaps.isEmpty()) {
                // Only drawn while the map holds no tile bitmaps at all, so the placeholder road
                // disappears as soon as any tile arrives.
                drawFallbackRoad(size.width, size.height)
            }

            // Projected once per frame and shared by the mesh lines and the markers, so both agree
            // on every rider's pixel position.
            val screenPositions = riders.associateWith { rider ->
                TileMath.latLngToScreen(
                    rider.latitude, rider.longitude,
                    centerLat, centerLng, displayZoomLevel,
                    size.width, size.height
                )
            }

            // 5. Líneas de conexión (Mesh Lines)
            drawMeshLines(riders, screenPositions)

            // 5b. Active trip route, drawn above the mesh lines.
            routeResult?.points?.takeIf { it.size >= 2 }?.let { routePoints ->
                drawRoute(
                    points = routePoints,
                    centerLat = centerLat,
                    centerLng = centerLng,
                    zoomLevel = displayZoomLevel,
                    width = size.width,
                    height = size.height,
                    color = if (isEmergencyRoute) redEmergency else brand600
                )
            }

            // 5c. Destination marker, hidden for emergency routes.
            if (destination != null && !isEmergencyRoute) {
                // The pin is skipped for emergency routes, but the route summary label further
                // down is still shown whenever a destination exists.
                val (destLat, destLng) = destination
                drawDestinationPin(
                    TileMath.latLngToScreen(
                        destLat, destLng,
                        centerLat, centerLng, displayZoomLevel,
                        size.width, size.height
                    )
                )
            }

            // 6. Marcadores de los viajeros
            riders.forEach { rider ->
                val pos = screenPositions.getValue(rider)
                // Culling de pines lejanos
                if (pos.x < -150f || pos.x > size.width + 150f || pos.y < -150f || pos.y > size.height + 150f) return@forEach

                // The radar is drawn before the marker, so the pulse stays behind the pin.
                if (rider.isSelf) {
                    if (rider.isSos) drawRadar(pos, radarRadius, radarAlpha)
                    drawSelfPuck(pos, puckHalo, rider.bearing, rider.speedKmh)
                } else {
                    if (rider.isSos) drawRadar(pos, radarRadius, radarAlpha)
                    drawCompanionPin(rider, pos)
                }
            }
        }

        // Projection needs a real canvas size; before onSizeChanged fires, every rider would map
        // against a 0 x 0 area.
        if (canvasSize != IntSize.Zero) {
            riders.forEach { rider ->
                val pos = TileMath.latLngToScreen(
                    rider.latitude, rider.longitude,
                    centerLat, centerLng, displayZoomLevel,
                    canvasSize.width.toFloat(), canvasSize.height.toFloat()
                )

                // The self rider's callsign is replaced by this fixed label.
                val label = if (rider.isSelf) "Você" else rider.callsign
                RiderNameLabel(
                    name = label,
                    isSelf = rider.isSelf,
                    isSos = rider.isSos,
                    modifier = Modifier.offset {
                        // Offsets are in pixels: the tag starts 24 px left of the rider point and
                        // 28 px below it, just under the marker.
                        IntOffset(
                            x = (pos.x - 24f).roundToInt(),
                            y = (pos.y + 28f).roundToInt()
                        )
                    }
                )
            }

            // Unlike the canvas pin, this label is shown for emergency routes too.
            if (destination != null) {
                val (destLat, destLng) = destination
                val pos = TileMath.latLngToScreen(
                    destLat, destLng,
                    centerLat, centerLng, displayZoomLevel,
                    canvasSize.width.toFloat(), canvasSize.height.toFloat()
                )
                RouteInfoLabel(
                    routeResult = routeResult,
                    isEmergency = isEmergencyRoute,
                    modifier = Modifier.offset {
                        // Places the summary 16 px right of and 34 px above the destination point,
                        // beside the pin's disc.
                        IntOffset(
                            x = (pos.x + 16f).roundToInt(),
                            y = (pos.y - 34f).roundToInt()
                        )
                    }
                )
            }

            // Chat bubbles last for CHAT_BUBBLE_DISPLAY_MS after they arrive.
            riders.forEach { rider ->
                val message = rider.chatMessage
                // A timestamp later than the clock gives a negative age and hides the bubble; for
                // example, a message sent 90 s ago has age 90000 and shows, while one 120 s old
                // has reached the limit and hides.
                val ageMs = chatClockMs - rider.chatMessageTimestamp
                // A blank message hides the bubble even when it is recent.
                if (message.isBlank() || ageMs < 0L || ageMs >= CHAT_BUBBLE_DISPLAY_MS) {
                    return@forEach
                }

                val pos = TileMath.latLngToScreen(
                    rider.latitude, rider.longitude,
                    centerLat, centerLng, displayZoomLevel,
                    canvasSize.width.toFloat(), canvasSize.height.toFloat()
                )
                MapChatBubble(
                    text = message,
                    isSelf = rider.isSelf,
                    modifier = Modifier.offset {
                        // Placed 18 px right of and 78 px above the rider point, clear of the pin
                        // and of its name tag below.
                        IntOffset(
                            x = (pos.x + 18f).roundToInt(),
                            y = (pos.y - 78f).roundToInt()
                        )
                    }
                )
            }
        }
    }
}

@Composable
private fun MapChatBubble(
    text: String,
    isSelf: Boolean,
    modifier: Modifier = Modifier
) {
    // Width is capped at 170 dp and the text at three lines, so a long message ends in an ellipsis
    // instead of growing the bubble.
    Surface(
        modifier = modifier.widthIn(max = 170.dp),
        shape = RoundedCornerShape(14.dp),
        color = if (isSelf) brand600 else Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, if (isSelf) brand600 else sleekBorder)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            color = if (isSelf) Color.White else textSlate800,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun RiderNameLabel(
    name: String,
    isSelf: Boolean,
    isSos: Boolean,
    modifier: Modifier = Modifier
) {
    // The border and text color follow the same precedence: SOS red wins over the self color, and
    // anyone else gets the neutral style.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, if (isSos) redEmergency else if (isSelf) brand600 else sleekBorder)
    ) {
        Text(
            text = name,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = when {
                isSos -> redEmergency
                isSelf -> brand600
                else -> textSlate800
            },
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun RouteInfoLabel(
    routeResult: RouteResult?,
    isEmergency: Boolean,
    modifier: Modifier = Modifier
) {
    // Before a route result exists, the label shows a placeholder text instead of distance and
    // duration.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = if (isEmergency) redEmergency else emerald600,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp
    ) {
        Text(
            text = routeResult?.let {
                "${formatDistance(it.distanceMeters)} · ${formatDuration(it.durationSeconds)}"
            } ?: "Calculando rota...",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Rounds to tenths of a kilometre using integer math.
 */
private fun formatDistance(meters: Double): String {
    // Counts hundred-metre units: 12345 m becomes 123.45, rounds to 123 and prints as 12.3 km; 950
    // m becomes 9.5, rounds to 10 and prints as 1.0 km.
    val km = (meters / 100.0).roundToInt()
    return "${km / 10}.${km % 10} km"
}

private fun formatDuration(seconds: Double): String {
    // Never shows zero: 20 s gives 0.33 min, which rounds to 0 and is raised to 1; 150 s gives 2.5
    // min, which rounds to 3.
    val minutes = (seconds / 60.0).roundToInt().coerceAtLeast(1)
    return "$minutes min"
}

/**
 * Two passes: a wide white underline first, then the route color on top.
 */
private fun DrawScope.drawRoute(
    points: List<Pair<Double, Double>>,
    centerLat: Double,
    centerLng: Double,
    zoomLevel: Int,
    width: Float,
    height: Float,
    color: Color
) {
    // The caller only passes lists with at least two points, so the path always has at least one
    // segment.
    val path = Path()
    points.forEachIndexed { index, (latitude, longitude) ->
        val point = TileMath.latLngToScreen(
            latitude,
            longitude,
            centerLat,
            centerLng,
            zoomLevel,
            width,
            height
        )
        // The first point starts the path, and every later point extends it with a straight
        // segment.
        if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
    }

    // The white stroke is 13 px and the colored one 8 px, leaving a 2.5 px white edge on each side
    // that keeps the route visible over tiles.
    drawPath(
        path = path,
        color = Color.White,
        style = Stroke(width = 13f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    drawPath(
        path = path,
        color = color,
        style = Stroke(width = 8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/**
 * A place-pin for the intended destination: a pointer below a ring with a small flag.
 * Unlike [drawCompanionPin] it has no heading cap.
 */
private fun DrawScope.drawDestinationPin(pos: Offset) {
    // The pin color is fixed and does not depend on the route state.
    val pinColor = emerald600

    // Pointer below the ring.
    val point = Path().apply {
        // The triangle spans from 13 to 28 px below the center, so its top is hidden under the 20
        // px white ring drawn after it.
        moveTo(pos.x - 7f, pos.y + 13f)
        lineTo(pos.x, pos.y + 28f)
        lineTo(pos.x + 7f, pos.y + 13f)
        close()
    }
    drawPath(point, Color.White)
    drawPath(point, pinColor)

    // Ground shadow, white ring and filled disc.
    drawCircle(color = Color(0x33000000), radius = 21f, center = Offset(pos.x, pos.y + 2f))
    // The 20 px white ring around the 17 px disc leaves a 3 px border; the shadow behind them is
    // 21 px and shifted 2 px down, so it mostly shows below the pin.
    drawCircle(color = Color.White, radius = 20f, center = pos)
    drawCircle(color = pinColor, radius = 17f, center = pos)

    // Small flag inside the disc.
    val poleTop = Offset(pos.x - 5f, pos.y - 8f)
    // The white pole is 16 px tall, 5 px left of center, and the flag hangs from its top as a
    // triangle 9 px wide and 6 px tall.
    val poleBottom = Offset(pos.x - 5f, pos.y + 8f)
    drawLine(color = Color.White, start = poleTop, end = poleBottom, strokeWidth = 2f)
    val flag = Path().apply {
        moveTo(poleTop.x, poleTop.y)
        lineTo(poleTop.x + 9f, poleTop.y + 3f)
        lineTo(poleTop.x, poleTop.y + 6f)
        close()
    }
    drawPath(flag, Color.White)
}

/**
 * Dibuja el mosaico de teselas del mapa alrededor del centro,
 * con teselas vecinas suficientes para cubrir la ventana visible.
 */
private fun DrawScope.drawTiles(
    tileBitmaps: Map<String, ImageBitmap>,
    centerLat: Double,
    centerLng: Double,
    zoomLevel: Int,
    width: Float,
    height: Float
) {
    // World size in tiles at this level: level 16 gives 65536 tiles per axis, each 256 px wide.
    val n = (1 shl zoomLevel).toDouble()
    // Longitude maps linearly: -180 gives x = 0 and +180 gives the full world width in pixels.
    val pixelX = (centerLng + 180.0) / 360.0 * n * 256.0
    // Clamped to the Web Mercator latitude limit, where the y formula below stays finite.
    val latRad = Math.toRadians(centerLat.coerceIn(-85.0511, 85.0511))
    // Standard Mercator y in world pixels: latitude 0 lands at half the world height, and north is
    // smaller y.
    val pixelY = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n * 256.0

    // Tile indices come from TileMath, while the pixel offsets above are computed locally, so the
    // two must agree for the tiles to line up.
    val centerTileX = TileMath.latLngToTileX(centerLng, zoomLevel)
    val centerTileY = TileMath.latLngToTileY(centerLat, zoomLevel)

    // Half the visible tile count plus a margin of two: a 1080 px width gives 4 / 2 + 2 = 4, so
    // columns run from dx = -4 to 4, nine in total.
    val tilesHorizontally = (width / 256f).toInt() / 2 + 2
    val tilesVertically = (height / 256f).toInt() / 2 + 2

    for (dx in -tilesHorizontally..tilesHorizontally) { 
        for (dy in -tilesVertically..tilesVertically) {
            // Neighbouring indices are not wrapped or range-checked; indices beyond the world edge
            // just find no bitmap under their key.
            val tileX = centerTileX + dx
            val tileY = centerTileY + dy

            // Clave de la tesela en el mapa de bitmaps.
            val cacheKey = "${GoogleTileConfig.PROVIDER_NAME}_${zoomLevel}_${tileX}_${tileY}"
            // Only bitmaps stored under exactly this key format are drawn; a tile whose key is
            // absent leaves the background showing.
            val bitmap = tileBitmaps[cacheKey]

            if (bitmap != null) {
                // The tile's top-left corner in world pixels, on the same scale as pixelX and
                // pixelY.
                val tl = tileX * 256.0
                val tt = tileY * 256.0
                // Moves world pixels so that the map center lands at the middle of the canvas; the
                // coordinates are truncated to whole pixels when the tile is drawn.
                val screenX = (tl - pixelX + width / 2.0).toFloat()
                val screenY = (tt - pixelY + height / 2.0).toFloat()

                // Culling: omitir teselas por completo fuera de la ventana visible.
                if (screenX + 256f < 0f || screenX > width ||
                    screenY + 256f < 0f || screenY > height
                ) continue

                // Each tile is drawn into a fixed 256 x 256 px destination whatever the bitmap's
                // own size.
                drawImage(
                    image = bitmap,
                    dstOffset = IntOffset(screenX.toInt(), screenY.toInt()),
                    dstSize = IntSize(256, 256)
                )
            }
        }
    }
}

/**
 * Carretera de respaldo dibujada mientras no hay teselas cargadas.
 */
private fun DrawScope.drawFallbackRoad(width: Float, height: Float) {
    // Starts 40 px past the left edge at 68% of the height and curves up to the middle column at
    // 18%, so the road enters from off-screen.
    val roadPath = Path().apply {
        moveTo(-40f, height * 0.68f)
        cubicTo(width * 0.28f, height * 0.60f, width * 0.42f, height * 0.34f, width * 0.50f, height * 0.18f)
    }
    // The 46 px stroke under the 36 px one leaves a 5 px darker edge on each side; the dashed
    // white center line is drawn last.
    drawPath(path = roadPath, color = Color(0xFFD7DCE1), style = Stroke(width = 46f))
    drawPath(path = roadPath, color = Color(0xFFE4E9EC), style = Stroke(width = 36f))
    drawPath(
        path = roadPath,
        color = Color.White,
        style = Stroke(width = 3f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 16f)))
    )
}

/**
 * Dibuja las líneas que conectan al usuario con los acompañantes (punteadas salvo en SOS).
 */
private fun DrawScope.drawMeshLines(
    riders: List<ConvoyRider>,
    screenPositions: Map<ConvoyRider, Offset>
) {
    // At least one other rider is needed for a line to exist.
    if (riders.size < 2) return
    // Lines always start at the self rider; with none in the list, nothing is drawn.
    val selfRider = riders.firstOrNull { it.isSelf } ?: return
    val p1 = screenPositions.getValue(selfRider)
    
    // Every companion gets a line from the self rider; companions are not linked to each other.
    riders.filterNot { it.isSelf }.forEach { remote ->
        val p2 = screenPositions.getValue(remote)
        val isSos = remote.isSos
        val lineColor = if (isSos) redEmergency else puckCyan
        // SOS lines are solid and thicker; all other lines share the same 10 px dash and 8 px gap
        // pattern.
        val effect = if (isSos) null else PathEffect.dashPathEffect(floatArrayOf(10f, 8f))

        // The white underlay is 2 to 3 px wider than the colored stroke above it, giving each line
        // a light outline over the tiles.
        drawLine(
            color = Color.White.copy(alpha = 0.9f),
            start = p1,
            end = p2,
            strokeWidth = if (isSos) 7f else 6f,
            pathEffect = effect
        )
        drawLine(
            color = lineColor.copy(alpha = if (isSos) 0.9f else 0.85f),
            start = p1,
            end = p2,
            strokeWidth = if (isSos) 4f else 2f,
            pathEffect = effect
        )
    }
}

/**
 * Pulso de emergencia (Radar SOS) dibujado en el fondo del pin.
 */
private fun DrawScope.drawRadar(pos: Offset, radius: Float, alpha: Float) {
    // A filled disc whose radius and alpha come from the shared pulse animation; the caller draws
    // it before the pin so it sits underneath.
    drawCircle(color = redEmergency.copy(alpha = alpha), radius = radius, center = pos)
}

/**
 * El marcador del propio usuario con halo y flecha de rumbo (Puck).
 */
private fun DrawScope.drawSelfPuck(
    pos: Offset,
    haloAlpha: Float,
    bearing: Float,
    speedKmh: Float
) {
    // Halo externo de estado
    drawCircle(color = puckCyan.copy(alpha = haloAlpha), radius = 34f, center = pos)
    // Cuerpo sólido blanco con núcleo celeste
    drawCircle(color = Color.White, radius = 25f, center = pos)
    // The 25 px white ring around the 22 px cyan core leaves a 3 px white border inside the 34 px
    // halo.
    drawCircle(color = puckCyan, radius = 22f, center = pos)

    // Below 1 km/h, or for a non-finite bearing, the arrow points straight up instead of turning
    // with GPS noise.
    val angle = if (bearing.isFinite() && speedKmh > 1f) bearing else 0f
    // Rotates around the puck center in degrees, clockwise on screen, so a bearing of 90 turns the
    // arrow to the right.
    withTransform({ rotate(angle, pos) }) {
        val spear = Path().apply {
            moveTo(pos.x, pos.y - 13f)
            lineTo(pos.x - 10f, pos.y + 10f)
            lineTo(pos.x, pos.y + 4f)
            lineTo(pos.x + 10f, pos.y + 10f)
            close()
        }
        drawPath(spear, Color.White)
    }
}

/**
 * Heading indicator: a filled cap on the outer edge of a pin of radius [pinRadius],
 * rotated towards [bearing].
 */
private fun DrawScope.drawBearingCap(
    pos: Offset,
    pinRadius: Float,
    bearing: Float,
    speedKmh: Float,
    color: Color
) {
    // No heading for an invalid bearing or a stationary rider.
    if (!bearing.isFinite() || speedKmh <= 1f) return

    // Only the cap is rotated; the pin drawn afterwards is round, so its orientation does not
    // matter.
    withTransform({ rotate(bearing, pos) }) {
        // For the companion pin's 16 px radius, the tip sits 25 px above center and the base 14 px
        // above; the 18.5 px white ring drawn later covers the base, leaving only the outer tip
        // visible.
        val topY = pos.y - (pinRadius + 9f)
        val baseY = pos.y - (pinRadius - 2f)
        val cap = Path().apply {
            moveTo(pos.x, topY)
            lineTo(pos.x - 6f, baseY)
            lineTo(pos.x + 6f, baseY)
            close()
        }
        // White outline with the pin color inside.
        drawPath(cap, Color.White)
        // Inset about 1.5 px from the white triangle, so a thin white outline stays around the
        // colored fill.
        val inner = Path().apply {
            moveTo(pos.x, topY + 1.5f)
            lineTo(pos.x - 4f, baseY - 1f)
            lineTo(pos.x + 4f, baseY - 1f)
            close()
        }
        drawPath(inner, color)
    }
}

/**
 * Los marcadores teardrop de los acompañantes: rojo en SOS, gris pizarra en otro caso.
 */
private fun DrawScope.drawCompanionPin(rider: ConvoyRider, pos: Offset) {
    // Companions are slate unless in SOS, which makes both the pin and its heading cap red.
    val pinColor = if (rider.isSos) redEmergency else Color(0xFF475569)

    // A small tail from 11 to 24 px below the center; its top is hidden under the disc, so the
    // marker reads as a teardrop.
    val teardrop = Path().apply {
        moveTo(pos.x - 6f, pos.y + 11f)
        lineTo(pos.x, pos.y + 24f)
        lineTo(pos.x + 6f, pos.y + 11f)
        close()
    }

    drawPath(teardrop, Color.White)
    drawPath(teardrop, pinColor)

    // The shadow and heading cap are drawn before the dot, so the dot stays on top.
    drawCircle(color = Color(0x33000000), radius = 19f, center = Offset(pos.x, pos.y + 2f))
    // Shares the rule of the self puck: no cap below 1 km/h or for a non-finite bearing.
    drawBearingCap(pos, pinRadius = 16f, rider.bearing, rider.speedKmh, pinColor)

    // The drawing order gives a white 2.5 px ring, the colored 16 px disc, and a 4 px white center
    // dot on top.
    drawCircle(Color.White, radius = 18.5f, center = pos)
    drawCircle(pinColor, radius = 16f, center = pos)
    drawCircle(Color.White, radius = 4f, center = pos)
}
