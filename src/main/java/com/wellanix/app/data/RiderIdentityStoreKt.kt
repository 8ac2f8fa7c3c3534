@file:JvmName("RiderIdentityStoreKt")

package com.wellanix.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Storage
import androidx.datastore.preferences.core.Preferences

const val RIDER_IDENTITY_DATASTORE_FILE = "rider_identity.preferences_pb"

/**
 * The caller supplies the storage; this function never uses RIDER_IDENTITY_DATASTORE_FILE.
 */
fun createDataStoreWithStorage(storage: Storage<Preferences>): DataStore<Preferences> =
    DataStoreFactory.create(storage = storage)
