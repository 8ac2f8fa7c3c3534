package com.wellanix.app.data

/**
 * Records audio and returns the captured bytes.
 */
interface VoiceRecorder {
    /** Begins recording. Returns true on success. */
    suspend fun startRecording(): Boolean
    /** Stops recording and returns the captured bytes. */
    suspend fun stopRecording(): ByteArray
    /** Releases a recording still running without reading it. */
    fun release()
}
