/*
 * Persists a rider's callsign and last room code in a Preferences DataStore, exposing each as a
 * Flow that emits null until a value is written. The store is handed an already-built DataStore,
 * such as one from the Storage-backed factory below.
 */
package com.wellanix.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Storage
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

const val RIDER_IDENTITY_DATASTORE_FILE = "rider_identity.preferences_pb"

fun createDataStoreWithStorage(storage: Storage<Preferences>): DataStore<Preferences> =
    DataStoreFactory.create(storage = storage)

class RiderIdentityStore(private val dataStore: DataStore<Preferences>) {

    val savedCallsign: Flow<String?> = dataStore.data.map { it[Keys.SAVED_CALLSIGN] }
    val lastRoomCode: Flow<String?> = dataStore.data.map { it[Keys.LAST_ROOM_CODE] }

    suspend fun saveCallsign(callsign: String) {
        dataStore.edit { it[Keys.SAVED_CALLSIGN] = callsign }
    }

    suspend fun saveLastRoomCode(code: String?) {
        // Passing null removes the key rather than storing a value, so lastRoomCode then emits
        // null again.
        dataStore.edit { prefs ->
            if (code == null) prefs.remove(Keys.LAST_ROOM_CODE)
            else prefs[Keys.LAST_ROOM_CODE] = code
        }
    }
}
