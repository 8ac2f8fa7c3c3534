/*
 * Shows a dialog with one convoy rider's live stats as seen from the local rider, plus a button
 * that starts or stops guidance toward that rider. RiderDetailsDialog computes distance and
 * bearing from selfRider to rider, then passes formatted strings to the private MetricCard tiles.
 * A once-per-second ticker keeps the "Atualizado há" age label current while the dialog stays
 * open. Whether guidance is active is not kept here: the caller supplies isGoingToRider and flips
 * it in onToggleGoTo. Two helpers format the update age and the GPS coordinates.
 */
package com.wellanix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.wellanix.app.data.CommsTier
import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.LocationTracker
import com.wellanix.app.ui.theme.brand100
import com.wellanix.app.ui.theme.brand50
import com.wellanix.app.ui.theme.brand600
import com.wellanix.app.ui.theme.emerald600
import com.wellanix.app.ui.theme.redEmergency
import com.wellanix.app.ui.theme.redEmergency50
import com.wellanix.app.ui.theme.sleekBorder
import com.wellanix.app.ui.theme.sleekSurface
import com.wellanix.app.ui.theme.sleekSurfaceVariant
import com.wellanix.app.ui.theme.textSlate400
import com.wellanix.app.ui.theme.textSlate500
import com.wellanix.app.ui.theme.textSlate800
import com.wellanix.app.ui.theme.textSlate900
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Diálogo que detalha as estatísticas do piloto
 * e da motocicleta com estilo limpo.
 */
@Composable
fun RiderDetailsDialog(
    rider: ConvoyRider,
    selfRider: ConvoyRider,
    isGoingToRider: Boolean,
    onToggleGoTo: () -> Unit,
    onDismiss: () -> Unit
) {
    // Recomputed on every recomposition, including each one-second tick, so the distance follows
    // both riders' latest coordinates; the code below treats it as meters.
    val dist = LocationTracker.distanceMeters(
        selfRider.latitude, selfRider.longitude, rider.latitude, rider.longitude
    )
    // Used twice below: converted to a compass label and used directly as the arrow's rotation in
    // degrees.
    val bearing = LocationTracker.bearingBetween(
        selfRider.latitude, selfRider.longitude, rider.latitude, rider.longitude
    )

    // Current epoch, ticked every second so "agora / Ns / N min" stays live
    // while the dialog is open.
    var nowMs by remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    // The Unit key starts this loop once when the dialog enters composition, and Compose cancels
    // it when the dialog leaves, so the endless loop stops with the dialog; only secondsSinceLabel
    // reads nowMs.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            nowMs = Clock.System.now().toEpochMilliseconds()
        }
    }

    // With the platform default width turned off, the card's fillMaxWidth plus 16 dp of horizontal
    // padding sets the dialog's width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The border uses the same 28 dp rounded shape as the card, so the outline follows the
        // rounded corners instead of a square box.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .border(1.dp, sleekBorder, RoundedCornerShape(28.dp)),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = sleekSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 16.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(22.dp)
            ) {
                // Top Header: Avatar, Callsign & Close Icon
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Every color choice checks isSos before isSelf, so the local rider in SOS
                    // still gets the red avatar, border and warning icon.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Profile Avatar with border/accent
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(
                                    if (rider.isSos) redEmergency50 else if (rider.isSelf) brand100 else sleekSurfaceVariant
                                )
                                .border(1.5.dp, if (rider.isSos) redEmergency else if (rider.isSelf) brand600 else sleekBorder, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                if (rider.isSos) Icons.Filled.Warning else Icons.Filled.TwoWheeler,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = if (rider.isSos) redEmergency else if (rider.isSelf) brand600 else textSlate800
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                if (rider.isSelf) "${rider.callsign} (Você)" else rider.callsign,
                                color = textSlate900,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            // In SOS the alert text replaces the role line entirely, so the role
                            // is hidden while help is active.
                            Text(
                                if (rider.isSos) "STATUS: SOCORRO ATIVO!" else "Função: ${rider.role.title}",
                                color = if (rider.isSos) redEmergency else emerald600,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }

                    // Calls the same onDismiss as a tap outside the dialog or the back action, so
                    // the caller has one close path.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(sleekSurfaceVariant)
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = "Fechar", tint = textSlate800, modifier = Modifier.size(18.dp))
                    }
                }

                Spacer(Modifier.height(18.dp))

                // Stats Cards in clean grid row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // toInt truncates toward zero, so 59.9 km/h reads "59 km/h".
                    MetricCard(
                        icon = Icons.Filled.Speed,
                        label = "Velocidade",
                        value = "${rider.speedKmh.toInt()} km/h",
                        modifier = Modifier.weight(1f)
                    )
                    
                    // The local rider's card shows its stored bearing field instead of the
                    // computed distance and bearing pair.
                    if (rider.isSelf) {
                        MetricCard(
                            icon = Icons.Filled.Navigation,
                            label = "Rumo",
                            value = "${rider.bearing.toInt()}°",
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        // Kilometers are rounded while meters are truncated: 999.7 gives "999m",
                        // 1499 gives "1km" (1.499 rounds down), and 1500 gives "2km" because
                        // roundToInt rounds halves up.
                        val distText = if (dist >= 1000f) "${(dist / 1000f).roundToInt()}km" else "${dist.toInt()}m"
                        // Passing bearing as the icon rotation turns the navigation arrow toward
                        // the other rider, and the compass label repeats that direction as text.
                        MetricCard(
                            icon = Icons.Filled.Navigation,
                            label = "Distância e Direção",
                            value = "$distText · ${LocationTracker.cardinalDirection(bearing)}",
                            modifier = Modifier.weight(1f),
                            iconRotationDeg = bearing
                        )
                    }
                    
                }
                
                Spacer(Modifier.height(10.dp))
                
                // The second row of two equal-weight tiles: how old the position is, and the bike
                // battery.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Time since last received GPS update, so riders can judge
                    // how stale (or fresh) a position actually is.
                    MetricCard(
                        icon = Icons.Filled.Sensors,
                        label = "Atualizado há",
                        value = secondsSinceLabel(rider.lastSeenTimestamp, nowMs),
                        modifier = Modifier.weight(1f)
                    )
                    // batteryPct is shown as given, with no clamping or rounding.
                    MetricCard(
                        icon = Icons.Filled.BatteryChargingFull,
                        label = "Bateria Moto",
                        value = "${rider.batteryPct}%",
                        modifier = Modifier.weight(1f)
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Signal banner
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, sleekBorder, RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFFF8FAFC)
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.size(32.dp).clip(CircleShape).background(brand50),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Bolt, contentDescription = null, modifier = Modifier.size(16.dp), tint = brand600)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            // Only FIRESTORE gets the Internet label; every other CommsTier value,
                            // including any added later, is shown as LoRa.
                            Text(
                                "Fonte do sinal: ${if (rider.signalSource == CommsTier.FIRESTORE) "Firestore (Internet)" else "LoRa (Área de Sombra)"}",
                                color = textSlate800, fontSize = 12.sp, fontWeight = FontWeight.Bold
                            )
                            // Both coordinates go through formatCoord, so they show at most five
                            // decimal places, truncated rather than rounded.
                            Text(
                                "GPS: ${formatCoord(rider.latitude)}, ${formatCoord(rider.longitude)}",
                                color = textSlate500, fontSize = 11.sp
                            )
                        }
                    }
                }

                // Go-To toggle, only for other riders
                if (!rider.isSelf) {
                    Spacer(Modifier.height(12.dp))
                    // The button does not change any state here. It calls onToggleGoTo, and its
                    // color, icon and label switch only when the caller recomposes with a new
                    // isGoingToRider.
                    Surface(
                        onClick = onToggleGoTo,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = if (isGoingToRider) sleekSurfaceVariant else brand600
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 14.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                if (isGoingToRider) Icons.Filled.Close else Icons.Filled.Navigation,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = if (isGoingToRider) textSlate800 else Color.White
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                if (isGoingToRider) "Parar de Seguir" else "Ir até ${rider.callsign}",
                                color = if (isGoingToRider) textSlate800 else Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A labeled tile used for all four stats. The caller's modifier comes first, so the weight(1f) set
 * in each row applies before the border and splits the row's width equally between its two tiles.
 */
@Composable
private fun MetricCard(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    iconRotationDeg: Float = 0f
) {
    Surface(
        modifier = modifier.border(1.dp, sleekBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFFF8FAFC)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Rotation defaults to 0, so icons stay upright; only the distance tile passes a
                // bearing.
                Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp).rotate(iconRotationDeg), tint = brand600)
                Spacer(Modifier.width(4.dp))
                Text(label, color = textSlate400, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(4.dp))
            Text(value, color = textSlate900, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** "agora" under 5s, then "Ns" under a minute, "N min" under an hour, then "N h". */
private fun secondsSinceLabel(lastSeenMillis: Long, nowMillis: Long): String {
    // A zero or negative timestamp is treated as never seen and shown as a dash, not as an age
    // counted from the epoch.
    if (lastSeenMillis <= 0L) return "—"
    // Clamping to zero means a lastSeen later than nowMillis, such as one from a device with a
    // clock ahead of this one, reads "agora" instead of a negative age.
    val seconds = ((nowMillis - lastSeenMillis) / 1000L).coerceAtLeast(0)
    return when {
        seconds < 5 -> "agora"
        seconds < 60 -> "${seconds}s"
        // Integer division floors, so 125 s reads "2 min", 3599 s reads "59 min" and 7199 s reads
        // "1 h".
        seconds < 3600 -> "${seconds / 60} min"
        else -> "${seconds / 3600} h"
    }
}

// Truncates a coordinate (toward zero) to 5 decimal places
private fun formatCoord(value: Double): String {
    // Example: -23.5505199 scales to -2355051.99, ceil moves it toward zero to -2355051, and
    // dividing back gives -23.55051. For positive values floor does the same job.
    val scaled = value * 100000.0
    val rounded = (if (scaled < 0.0) ceil(scaled) else floor(scaled)) / 100000.0
    // Double.toString does not pad trailing zeros, so 12.5 stays "12.5" instead of "12.50000".
    return rounded.toString()
}
