package com.wellanix.app.viewmodel

import com.wellanix.app.data.ConvoyRider
import kotlinx.coroutines.flow.FlowCollector

internal class ChatPingCollector(
    private val viewModel: ConvoyViewModel,
    private val lastChatTimestamps: MutableMap<String, Long>
) : FlowCollector<List<ConvoyRider>> {
    override suspend fun emit(value: List<ConvoyRider>) {
        // No ping for messages that arrive with the first riders delivery
        val isSeeding = viewModel.firestoreSync.isFirstRidersDelivery.value
        value.filterNot { it.isSelf }.forEach { r ->
            val ts = r.chatMessageTimestamp
            val prev = lastChatTimestamps[r.id]
            // Any changed nonzero timestamp counts as new, even an older one; zero is never
            // recorded.
            // The flag may already be cleared when this list arrives, so seeded messages are also
            // recognised by their timestamp.
            val seeded = isSeeding || viewModel.firestoreSync.seedRiders.value[r.id]?.chatMessageTimestamp == ts
            if (ts > 0 && (prev == null || ts != prev)) {
                if (!seeded && r.chatMessage.isNotBlank()) {
                    viewModel.soundPlayer.playChatPing()
                }
                // Recorded even when seeding or blank, so that message never pings later.
                lastChatTimestamps[r.id] = ts
            }
        }
    }
}
