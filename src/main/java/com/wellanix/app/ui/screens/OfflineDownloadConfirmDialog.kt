/*
 * Asks the user to confirm an offline tile download, showing the estimated tile count and size.
 * Dismissing the dialog and tapping the cancel button both call onCancel.
 */
package com.wellanix.app.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.wellanix.app.viewmodel.ConvoyViewModel

@Composable
fun OfflineDownloadConfirmDialog(
    estimate: ConvoyViewModel.OfflineDownloadEstimate,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    val sizeText = formatSize(estimate.estimatedBytes)
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("⬇ Baixar pra offline?") },
        text = {
            Text("~${estimate.tileCount} tiles (~$sizeText) pra essa rota.")
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Baixar") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Agora não") }
        }
    )
}

/**
 * Uses decimal units and integer division, which truncates: 2_500_000 gives "2MB", 999_999 gives
 * "999KB", and anything under 1000 gives "0KB".
 */
internal fun formatSize(bytes: Long): String = if (bytes >= 1_000_000) {
    "${bytes / 1_000_000}MB"
} else {
    "${bytes / 1_000}KB"
}
