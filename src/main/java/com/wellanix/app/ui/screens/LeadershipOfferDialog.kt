/*
 * Shows an incoming leadership offer with accept and decline buttons. onDismissRequest does
 * nothing, so back presses and outside taps leave it up. The caller must stop composing it from
 * onAccept or onDecline.
 */
package com.wellanix.app.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Oferta de liderança recebida; só fecha aceitando ou recusando.
@Composable
fun LeadershipOfferDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Liderança do comboio") },
        text = { Text("O Líder quer passar a liderança do comboio para você.") },
        confirmButton = {
            TextButton(onClick = onAccept) { Text("Aceitar") }
        },
        dismissButton = {
            TextButton(onClick = onDecline) { Text("Recusar") }
        }
    )
}
