/*
 * Tests how FirestoreConvoySync reports failed room joins. An unknown code, and a room document
 * whose leaderUid is malformed, each make joinRoom return a failure and set joinState to a
 * Portuguese message for the rider.
 */
package com.wellanix.app.data

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FirestoreConvoySyncTest {
    private val convoys = Firebase.firestore.collection("convoys")

    @Test
    fun joinFailuresMapToRiderMessages() = runBlocking {
        val sync = FirestoreConvoySync(CoroutineScope(SupervisorJob() + Dispatchers.Default))

        assertTrue(sync.joinRoom("QQQQQQ", "Ana").isFailure)
        assertEquals(RoomJoinState.JoinFailed("Código de comboio não encontrado"), sync.joinState.value)
        // A failed join for an unknown code must not create the room document.
        assertFalse(convoys.document("QQQQQQ").get().exists)

        // leaderUid is a nested object here, and the test expects the generic connection message
        // rather than the not-found one.
        convoys.document("BROKEN").set(buildJsonObject { put("leaderUid", buildJsonObject { put("x", 1) }) })
        assertTrue(sync.joinRoom("BROKEN", "Ana").isFailure)
        assertEquals(
            RoomJoinState.JoinFailed("Não foi possível conectar ao comboio, tente novamente"),
            sync.joinState.value,
        )
        // No room info is published after a failed join.
        assertNull(sync.roomInfo.value)
        sync.shutdown()
    }
}
