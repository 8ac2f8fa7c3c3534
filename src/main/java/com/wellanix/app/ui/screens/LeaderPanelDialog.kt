/*
 * Shows a full-width, scrollable dialog. In it any rider edits the callsign, leaves the room and
 * manages offline map regions, and a leader also gets room name, leadership hand-off, destination
 * and finalize controls. Text drafts live in local state and reach the caller only when a save
 * button runs its callback with the current draft. Roles, room data, regions, download progress
 * and errors all come in as parameters. Leave and finalize run their callback first and then
 * onDismiss, so the dialog closes itself after either one.
 */
package com.wellanix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.OfflineRegion
import com.wellanix.app.data.RoomInfo
import com.wellanix.app.ui.theme.brand600
import com.wellanix.app.ui.theme.redEmergency
import com.wellanix.app.ui.theme.sleekSurface
import com.wellanix.app.ui.theme.textSlate600
import com.wellanix.app.ui.theme.textSlate900

// Painel do comboio: indicativo, sala, liderança, destino e mapas offline.
@Composable
fun LeaderPanelDialog(
    isLeader: Boolean,
    selfRider: ConvoyRider,
    otherRiders: List<ConvoyRider>,
    roomInfo: RoomInfo?,
    destinationError: String?,
    onSetCallsign: (String) -> Unit,
    onSetRoomName: (String) -> Unit,
    onOfferLeadership: (String) -> Unit,
    onWithdrawOffer: () -> Unit,
    onSetDestination: (String) -> Unit,
    onSetDestinationLabel: (String) -> Unit,
    onClearDestination: () -> Unit,
    onLeaveRoom: () -> Unit,
    onFinalizeRoom: () -> Unit,
    onDismiss: () -> Unit,
    hasRoute: Boolean,
    offlineRegions: List<OfflineRegion>,
    offlineDownloadProgress: Pair<Int, Int>?,
    onDownloadOfflineRegion: () -> Unit,
    onDeleteOfflineRegion: (String) -> Unit,
) {
    // remember has no keys, so the drafts are seeded from selfRider and roomInfo once, when the
    // dialog enters composition. Later changes to those values while it is open do not overwrite
    // what the user typed. The callsign draft keeps at most 12 characters: pasting 15 keeps the
    // first 12.
    var callsign by remember { mutableStateOf(selfRider.callsign) }
    var roomName by remember { mutableStateOf(roomInfo?.name.orEmpty()) }
    // Starts empty on each opening; the current destination coordinates are not put back into this
    // field.
    var destinationText by remember { mutableStateOf("") }
    var destinationLabel by remember { mutableStateOf(roomInfo?.destinationLabel.orEmpty()) }

    // Turning off the platform width lets the Surface below fill the window minus 16 dp on each
    // side.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(28.dp),
            color = sleekSurface,
            shadowElevation = 18.dp
        ) {
            // The leader layout is taller than many screens, so controls near the bottom must be
            // scrolled to before they are visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Painel do Comboio", color = textSlate900, fontSize = 19.sp, fontWeight = FontWeight.Black)
                // Falls back to a dash when roomInfo is null.
                Text("Código: ${roomInfo?.roomCode ?: "—"}", color = textSlate900, fontWeight = FontWeight.Bold)
                roomInfo?.name?.let { Text(it, color = textSlate600, fontSize = 13.sp) }

                // Indicativo (qualquer piloto)
                FieldWithSave(callsign, { callsign = it.take(12) }, "Seu indicativo", "Salvar") { onSetCallsign(callsign) }

                // Room name, leadership hand-off, destination and finalize are built only for the
                // leader; other riders see callsign, leave and offline maps.
                if (isLeader) {
                    HorizontalDivider()
                    // Room name drafts are cut to 24 characters as they are typed.
                    FieldWithSave(roomName, { roomName = it.take(24) }, "Nome da sala", "Salvar") { onSetRoomName(roomName) }

                    HorizontalDivider()
                    SectionTitle("Passar liderança")
                    // One row per other rider, and the offer sends that rider's id. With no other
                    // riders the section shows only its title.
                    otherRiders.forEach { rider ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(rider.callsign, Modifier.weight(1f), color = textSlate900)
                            TextButton(onClick = { onOfferLeadership(rider.id) }) { Text("Oferecer") }
                        }
                    }
                    roomInfo?.pendingLeaderOfferTo?.let { targetId ->
                        // The offer holds a rider id; show the callsign when that rider is here.
                        val target = otherRiders.firstOrNull { it.id == targetId }?.callsign ?: targetId
                        Text("Oferta pendente para $target", color = textSlate600, fontSize = 13.sp)
                        OutlinedButton(onClick = onWithdrawOffer) { Text("Retirar oferta") }
                    }

                    HorizontalDivider()
                    SectionTitle("Destino")
                    // The text goes unchanged to onSetDestination, and any problem with it comes
                    // back through destinationError, shown under the button.
                    OutlinedTextField(
                        value = destinationText,
                        onValueChange = { destinationText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Link do Google Maps ou lat,lng") },
                        shape = RoundedCornerShape(12.dp)
                    )
                    // Disabled for blank text. The field is not cleared after pressing, so a
                    // rejected entry can be corrected in place.
                    Button(
                        onClick = { onSetDestination(destinationText) },
                        enabled = destinationText.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = brand600)
                    ) {
                        Text("Definir destino")
                    }
                    if (destinationError != null) {
                        Text(destinationError, color = redEmergency, fontSize = 12.sp)
                    }
                    // The nickname is saved by its own button, apart from the coordinates, and is
                    // capped at 24 characters.
                    FieldWithSave(destinationLabel, { destinationLabel = it.take(24) }, "Apelido do destino", "Salvar apelido") {
                        onSetDestinationLabel(destinationLabel)
                    }
                    // Shown only when both coordinates are set. The first check proves roomInfo
                    // non-null, so the second reads it without a safe call.
                    if (roomInfo?.destinationLat != null && roomInfo.destinationLng != null) {
                        OutlinedButton(onClick = onClearDestination) { Text("Limpar destino") }
                    }

                    HorizontalDivider()
                    // Finalizing and leaving both close the panel in the same click, right after
                    // their callback.
                    Button(
                        onClick = { onFinalizeRoom(); onDismiss() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = redEmergency)
                    ) {
                        Text("Finalizar comboio", fontWeight = FontWeight.Bold)
                    }
                }

                OutlinedButton(onClick = { onLeaveRoom(); onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Sair da sala")
                }

                HorizontalDivider()
                SectionTitle("Mapas offline")
                // Each stored region shows its label, tile count and formatted size; delete passes
                // region.id.
                offlineRegions.forEach { region ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(region.label, color = textSlate900, fontWeight = FontWeight.SemiBold)
                            Text("${region.tileCount} tiles · ${formatSize(region.bytes)}", color = textSlate600, fontSize = 12.sp)
                        }
                        IconButton(onClick = { onDeleteOfflineRegion(region.id) }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Apagar ${region.label}", tint = redEmergency)
                        }
                    }
                }
                // Disabled while hasRoute is false, because what gets downloaded is the current
                // route.
                OutlinedButton(onClick = onDownloadOfflineRegion, enabled = hasRoute) {
                    Text("Baixar rota atual")
                }
                // offlineDownloadProgress is (done, total), and null hides the row. The bar
                // fraction is done / total: 30 of 120 gives 0.25. A total of 0 gives 0 instead of
                // the NaN that 0f / 0 would produce.
                offlineDownloadProgress?.let { (done, total) ->
                    Text("Baixando $done/$total", color = textSlate600, fontSize = 12.sp)
                    LinearProgressIndicator(
                        progress = { if (total > 0) done.toFloat() / total else 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = brand600
                    )
                }

                Spacer(Modifier.height(4.dp))
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("Fechar")
                }
            }
        }
    }
}

// A one-line field and the button that saves it; the button is off while the field is blank.
@Composable
private fun FieldWithSave(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    saveText: String,
    onSave: () -> Unit
) {
    // The caller owns the value and any length cap through onValueChange; singleLine keeps the
    // field to one line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
    OutlinedButton(onClick = onSave, enabled = value.isNotBlank()) {
        Text(saveText)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = textSlate900, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
