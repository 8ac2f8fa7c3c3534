package com.wellanix.app.data

/**
 * Plays audio cues for events within the app.
 *
 * Implementations are platform-specific:
 * - [createSoundPlayer] returns an Android implementation.
 */
interface SoundPlayer {
    /** Plays the alert tone. */
    suspend fun playAlert()
    /** Plays a short chat ping. */
    suspend fun playChatPing()
    /** Plays a voice message from [url]. */
    suspend fun playVoiceMessage(url: String)
    /** Releases all audio resources. */
    fun release()
}
