package com.wellanix.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.core.FileStorage
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFileSerializer
import java.io.File

/**
 * The file lives in app-private filesDir; appContext must be set before this runs. One store per
 * file: DataStore refuses two active stores on the same file, and a reopened activity builds a
 * new view model.
 */
fun createRiderDataStore(): DataStore<Preferences> {
    val file = AndroidPlatformContext.appContext.filesDir.resolve(RIDER_IDENTITY_DATASTORE_FILE)
    return synchronized(riderDataStores) {
        riderDataStores.getOrPut(file) {
            createDataStoreWithStorage(
                FileStorage(
                    serializer = PreferencesFileSerializer,
                    produceFile = { file },
                ),
            )
        }
    }
}

private val riderDataStores = mutableMapOf<File, DataStore<Preferences>>()
