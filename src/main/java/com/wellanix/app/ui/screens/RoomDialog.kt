/*
 * Shows a modal dialog where the user enters a callsign and then either joins a group with a
 * six-character code or creates a new room. Both text fields keep their values in local Compose
 * state, and the callsign field is re-seeded whenever initialCallsign changes. Input is only
 * capped and upper-cased here. Acting on it is left to onJoinRoom and onCreateRoom, and any error
 * comes back in through errorMessage. When dismissible is false, back press and outside taps do
 * nothing, so only the two action buttons respond.
 */
package com.wellanix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.wellanix.app.ui.theme.wellaNixMark
import com.wellanix.app.ui.theme.brand100
import com.wellanix.app.ui.theme.brand50
import com.wellanix.app.ui.theme.brand600
import com.wellanix.app.ui.theme.redEmergency50
import com.wellanix.app.ui.theme.redEmergencyDark
import com.wellanix.app.ui.theme.sleekSurface
import com.wellanix.app.ui.theme.textSlate600
import com.wellanix.app.ui.theme.textSlate900

// Diálogo para criar ou entrar em uma sala
@Composable
fun RoomDialog(
    onJoinRoom: (String, String) -> Unit,
    onCreateRoom: (String?, String) -> Unit,
    onDismiss: () -> Unit,
    dismissible: Boolean = true,
    initialCallsign: String = "Piloto",
    errorMessage: String? = null
) {
    // This state is not keyed to any parameter. The typed code therefore survives recompositions,
    // such as the caller changing errorMessage or dismissible, and starts empty again only when
    // the dialog leaves composition and is shown anew.
    var code by remember { mutableStateOf("") }
    // The field is seeded from initialCallsign, and again when it changes (the saved callsign is
    // read after the dialog is first shown); typing does not change initialCallsign.
    var callsign by remember(initialCallsign) { mutableStateOf(initialCallsign) }

    // Checking dismissible here, as well as turning off back-press and outside-tap dismissal
    // below, means onDismiss is never reached while dismissible is false. The dialog then stays
    // until the caller stops composing it.
    Dialog(
        onDismissRequest = { if (dismissible) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
            usePlatformDefaultWidth = false
        )
    ) {
        // With usePlatformDefaultWidth turned off, this Surface sets the width itself: the full
        // available width less 16dp on each side.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(28.dp),
            color = sleekSurface,
            shadowElevation = 18.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 26.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Ícone principal
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(brand50),
                    contentAlignment = Alignment.Center
                ) {
                    // Color.Unspecified draws the vector in its own colours instead of tinting it.
                    // The null contentDescription leaves the mark out of accessibility
                    // announcements.
                    Icon(
                        imageVector = wellaNixMark,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = Color.Unspecified
                    )
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "Entrar no Comboio",
                    color = textSlate900,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = "Peça o código de 6 caracteres para o Líder do grupo e digite abaixo.",
                    color = textSlate600,
                    fontSize = 12.5.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp)
                )
                Spacer(Modifier.height(18.dp))

                // Indicativo / callsign do piloto (até 12 caracteres)
                OutlinedTextField(
                    value = callsign,
                    onValueChange = { callsign = it.take(12) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Seu indicativo", style = MaterialTheme.typography.bodySmall) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // The code field below keeps only the first 6 characters before upper-casing them.
                // Pasting "ab12cd9" stores "AB12CD", so the join button's length check sees
                // exactly 6.
                Spacer(Modifier.height(10.dp))

                // Codigo de entrada
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.take(6).uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Código do Comboio (6 dígitos)", style = MaterialTheme.typography.bodySmall) },
                    placeholder = { Text("ex.: AB12CD", style = MaterialTheme.typography.bodySmall) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                // The error box and its spacer are composed only while errorMessage is non-null,
                // so no gap is left when there is no error. The dialog never clears the message
                // itself; it stays until the caller passes null.
                if (errorMessage != null) {
                    Spacer(Modifier.height(10.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = redEmergency50
                    ) {
                        Text(
                            text = errorMessage,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp),
                            color = redEmergencyDark,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // This button is enabled only when the code has exactly six characters and the
                // callsign contains some non-whitespace. For example, a code of "AB12C" or a
                // callsign of "   " keeps it disabled. Both values are passed exactly as held in
                // state, so a callsign with leading or trailing spaces reaches onJoinRoom
                // untrimmed.
                Button(
                    onClick = { onJoinRoom(code, callsign) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = code.length == 6 && callsign.isNotBlank(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brand600)
                ) {
                    Text("Conectar ao Comboio", fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(18.dp))

                // Separador
                Row(
                    Modifier,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each of the two 1dp lines has weight 1, so together they share the row's
                    // leftover width equally on both sides of the label.
                    Box(Modifier.weight(1f).height(1.dp).background(brand100))
                    Text("  OU  ", color = textSlate600, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Box(Modifier.weight(1f).height(1.dp).background(brand100))
                }

                // Creating a room ignores the code field entirely. The first argument to
                // onCreateRoom is always null, and only a non-blank callsign is needed to enable
                // the button, the same rule the join button applies to the callsign.
                Spacer(Modifier.height(16.dp))

                // Criar Sala
                OutlinedButton(
                    onClick = { onCreateRoom(null, callsign) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = callsign.isNotBlank(),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Criar Nova Sala no Comboio", fontWeight = FontWeight.Bold)
                }
                // This hint is shown whether or not the create button is currently enabled.
                Text(
                    text = "Você vira o Líder automaticamente ao criar",
                    color = textSlate600,
                    fontSize = 10.5.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }
}
