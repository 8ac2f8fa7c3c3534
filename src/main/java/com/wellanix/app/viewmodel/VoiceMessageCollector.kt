package com.wellanix.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.wellanix.app.data.ConvoyRider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class VoiceMessageCollector(
    private val viewModel: ConvoyViewModel,
    private val lastVoiceTimestamps: MutableMap<String, Long>
) : FlowCollector<List<ConvoyRider>> {
    override suspend fun emit(value: List<ConvoyRider>) {
        // No playback for messages that arrive with the first riders delivery
        val isSeeding = viewModel.firestoreSync.isFirstRidersDelivery.value
        value.filterNot { it.isSelf }.forEach { r ->
            val ts = r.voiceMessageTimestamp
            val prev = lastVoiceTimestamps[r.id]
            // Any change, not only an increase, counts as a new voice message.
            // The flag may already be cleared when this list arrives, so seeded messages are also
            // recognised by their timestamp.
            val seeded = isSeeding || viewModel.firestoreSync.seedRiders.value[r.id]?.voiceMessageTimestamp == ts
            if (ts > 0 && (prev == null || ts != prev)) {
                if (!seeded && r.voiceMessageUrl.isNotBlank()) {
                    val url = r.voiceMessageUrl
                    // Launched separately so playback does not hold up handling the rest of this
                    // list.
                    viewModel.viewModelScope.launch {
                        viewModel.soundPlayer.playVoiceMessage(url)
                    }
                }
                // Stored even when skipped, so a seeded or empty-URL message never plays later.
                lastVoiceTimestamps[r.id] = ts
            }
        }
    }
}
