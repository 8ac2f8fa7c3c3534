/*
 * Lays the convoy map over the whole screen and stacks two overlay columns on it. The top column
 * holds a bar with convoy name, destination nickname, active link and panel buttons, followed by
 * conditional banners. The bottom column holds the SOS button and the chat and voice row. Zoom,
 * pan offset and the chat draft are the only state kept here; everything else arrives as
 * parameters, and every action leaves through a callback. The map centre is recomputed on each
 * composition from selfRider plus the pan offset, so the view follows the rider's movement and
 * keeps the user's pan.
 */
package com.wellanix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellanix.app.data.CommsTier
import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.RouteResult
import com.wellanix.app.data.TileMath
import com.wellanix.app.ui.theme.brand600
import com.wellanix.app.ui.theme.redEmergency
import com.wellanix.app.ui.theme.sleekSurface
import com.wellanix.app.ui.theme.textSlate600
import com.wellanix.app.ui.theme.textSlate900
import com.wellanix.app.viewmodel.CHAT_MESSAGE_MAX_LENGTH

// Tela principal: mapa do comboio com barra superior, avisos e controles de SOS/chat/voz.
@Composable
fun MainScreen(
    allRiders: List<ConvoyRider>,
    selfRider: ConvoyRider,
    distressedCompanion: ConvoyRider?,
    isSosActive: Boolean,
    isRecordingVoice: Boolean,
    activeTier: CommsTier,
    routeDestinationPoint: Pair<Double, Double>?,
    routeResult: RouteResult?,
    convoyName: String,
    roomDestinationLabel: String?,
    locationPermissionDenied: Boolean,
    onOpenLocationSettings: () -> Unit,
    showOfflineMapBanner: Boolean,
    onRequestOfflineDownload: () -> Unit,
    onSelectRider: (ConvoyRider) -> Unit,
    onShowLeaderPanel: () -> Unit,
    onShowRoomDialog: () -> Unit,
    onToggleSos: () -> Unit,
    onCancelSos: () -> Unit,
    onSendChatMessage: (String) -> Unit,
    onStartVoiceRecording: () -> Unit,
    onStopVoiceRecordingAndSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A float, so pinch factors multiply in small steps; the gesture handler keeps it within
    // MAP_MIN_ZOOM..MAP_MAX_ZOOM.
    var zoom by remember { mutableFloatStateOf(MAP_DEFAULT_ZOOM) }
    // Pan offset from the own rider, in degrees; the map stays centred on selfRider plus this.
    var panLat by remember { mutableDoubleStateOf(0.0) }
    var panLng by remember { mutableDoubleStateOf(0.0) }
    // Cut to CHAT_MESSAGE_MAX_LENGTH as typed and emptied after each send.
    var chatText by remember { mutableStateOf("") }

    // Box children draw in order, so the map lies underneath and both columns sit on top of it.
    Box(modifier = modifier) {
        // The gesture handler updates zoom first and then converts the pan at the new zoom's whole
        // level. Example: zoom 14.0 with zoomChange 1.1 gives 15.4 before clamping, and the pixel
        // pan is then converted at level 15 and added to panLat and panLng. isEmergencyRoute is
        // true whenever a distressed companion is present.
        ConvoyMapCanvas(
            riders = allRiders,
            selfRider = selfRider,
            centerLat = selfRider.latitude + panLat,
            centerLng = selfRider.longitude + panLng,
            zoom = zoom,
            destination = routeDestinationPoint,
            routeResult = routeResult,
            isEmergencyRoute = distressedCompanion != null,
            onSelectRider = onSelectRider,
            onGestureTransform = { zoomChange, pan ->
                zoom = (zoom * zoomChange).coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM)
                val (dLat, dLng) = TileMath.panPixelsToLatLngDelta(pan.x, pan.y, zoom.toInt())
                panLat += dLat
                panLng += dLng
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Barra superior e avisos
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = sleekSurface,
                shadowElevation = 6.dp,
            ) {
                Row(
                    modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) takes the leftover width, so the two icon buttons stay at the
                    // right edge.
                    Column(Modifier.weight(1f)) {
                        Text(convoyName, color = textSlate900, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        if (roomDestinationLabel != null) {
                            Text(roomDestinationLabel, color = textSlate600, fontSize = 12.sp)
                        }
                        // With the two CommsTier values, anything other than FIRESTORE is shown as
                        // LoRa.
                        Text(
                            if (activeTier == CommsTier.FIRESTORE) "Internet" else "LoRa",
                            color = brand600,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    IconButton(onClick = onShowLeaderPanel) {
                        Icon(Icons.Filled.Groups, contentDescription = "Painel do comboio", tint = brand600)
                    }
                    IconButton(onClick = onShowRoomDialog) {
                        Icon(Icons.Filled.MeetingRoom, contentDescription = "Sala", tint = brand600)
                    }
                }
            }

            if (locationPermissionDenied) {
                Banner(color = sleekSurface, contentColor = textSlate900) {
                    Text("Permissão de localização negada", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onOpenLocationSettings) { Text("Abrir configurações", color = brand600) }
                }
            }

            // The reason line is dropped when sosReason is blank, leaving only the callsign.
            distressedCompanion?.let { rider ->
                Banner(color = redEmergency, contentColor = Color.White) {
                    Column(Modifier.weight(1f)) {
                        Text("SOS: ${rider.callsign}", fontWeight = FontWeight.Bold)
                        if (rider.sosReason.isNotBlank()) Text(rider.sosReason, fontSize = 12.sp)
                    }
                }
            }

            // Tapping Baixar only calls onRequestOfflineDownload; whether the banner stays is
            // decided by the caller through showOfflineMapBanner.
            if (showOfflineMapBanner) {
                Banner(color = sleekSurface, contentColor = textSlate900) {
                    Text("Baixar mapa da rota para usar offline", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onRequestOfflineDownload) { Text("Baixar", color = brand600) }
                }
            }
        }

        // Controles inferiores: SOS, chat e recado de voz
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One button serves both states. While SOS is on it cancels and uses the brand colour;
            // otherwise it raises SOS in red.
            Button(
                onClick = if (isSosActive) onCancelSos else onToggleSos,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isSosActive) brand600 else redEmergency),
            ) {
                Text(if (isSosActive) "Cancelar SOS" else "SOS", fontWeight = FontWeight.Black)
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = sleekSurface,
                shadowElevation = 6.dp,
            ) {
                Row(
                    modifier = Modifier.padding(start = 12.dp, end = 4.dp, top = 2.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Truncates while typing, so the draft never exceeds CHAT_MESSAGE_MAX_LENGTH.
                    // The text is passed on untrimmed.
                    OutlinedTextField(
                        value = chatText,
                        onValueChange = { chatText = it.take(CHAT_MESSAGE_MAX_LENGTH) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Mensagem") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    // Disabled for blank drafts, so whitespace-only text cannot be sent from here.
                    // The draft is cleared right after onSendChatMessage returns.
                    IconButton(
                        onClick = {
                            onSendChatMessage(chatText)
                            chatText = ""
                        },
                        enabled = chatText.isNotBlank(),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", tint = brand600)
                    }
                    // The mic becomes a stop button while isRecordingVoice is true. Stopping also
                    // sends, and this row has no separate cancel.
                    if (isRecordingVoice) {
                        IconButton(onClick = onStopVoiceRecordingAndSend) {
                            Icon(Icons.Filled.Stop, contentDescription = "Parar e enviar recado", tint = redEmergency)
                        }
                    } else {
                        IconButton(onClick = onStartVoiceRecording) {
                            Icon(Icons.Filled.Mic, contentDescription = "Gravar recado", tint = brand600)
                        }
                    }
                }
            }
        }
    }
}

// Faixa de aviso usada no topo da tela.
@Composable
private fun Banner(
    color: Color,
    contentColor: Color,
    content: @Composable RowScope.() -> Unit,
) {
    // contentColor becomes the default for Text and Icon inside the row, so banner text needs no
    // colour of its own; the buttons set theirs explicitly. RowScope lets callers give their text
    // weight(1f), so the button keeps its width at the end.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = color,
        contentColor = contentColor,
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
