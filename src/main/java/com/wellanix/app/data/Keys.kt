package com.wellanix.app.data

import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Keys used to persist the rider's callsign and the last code used to join a
 * convoy room.
 */
internal object Keys {
    /**
     * These names identify stored values; renaming one loses what was saved under it.
     */
    val SAVED_CALLSIGN = stringPreferencesKey("saved_callsign")
    val LAST_ROOM_CODE = stringPreferencesKey("last_room_code")
}
