package com.wellanix.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.core.FileStorage
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFileSerializer

/**
 * The file lives in app-private filesDir; appContext must be set before produceFile runs.
 */
fun createRiderDataStore(): DataStore<Preferences> =
    createDataStoreWithStorage(
        FileStorage(
            serializer = PreferencesFileSerializer,
            produceFile = {
                AndroidPlatformContext.appContext.filesDir.resolve("rider_identity.preferences_pb")
            },
        ),
    )
