package com.wellanix.app.data

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Each call builds a new Android player.
 */
fun createSoundPlayer(): SoundPlayer = AndroidSoundPlayer()

/**
 * Alert is three beeps of 350 ms separated by 150 ms gaps.
 */
private const val ALERT_BEEP_COUNT = 3
private const val ALERT_BEEP_MS = 350
private const val ALERT_GAP_MS = 150L
private const val CHAT_PING_DURATION_MS = 120

class AndroidSoundPlayer : SoundPlayer {
    private var alertGenerator: ToneGenerator? = null
    private var pingGenerator: ToneGenerator? = null
    private var voicePlayer: MediaPlayer? = null

    /**
     * Generators are built on first use; when construction throws, null is returned and the next
     * call tries again.
     */
    private fun alertTone(): ToneGenerator? = alertGenerator ?: runCatching {
        ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
    }.getOrNull()?.also { alertGenerator = it }

    private fun pingTone(): ToneGenerator? = pingGenerator ?: runCatching {
        ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
    }.getOrNull()?.also { pingGenerator = it }

    override suspend fun playAlert() {
        val generator = alertTone() ?: return
        repeat(ALERT_BEEP_COUNT) {
            runCatching { generator.startTone(ToneGenerator.TONE_PROP_BEEP, ALERT_BEEP_MS) }
            // startTone returns at once, so the wait covers the beep and the gap after it.
            delay(ALERT_BEEP_MS + ALERT_GAP_MS)
        }
    }

    override suspend fun playChatPing() {
        val generator = pingTone() ?: return
        runCatching { generator.startTone(ToneGenerator.TONE_PROP_BEEP, CHAT_PING_DURATION_MS) }
        delay(CHAT_PING_DURATION_MS.toLong())
    }

    override suspend fun playVoiceMessage(url: String) {
        // A newer voice message cuts off the one still playing.
        stopVoicePlayer()
        val player = MediaPlayer()
        voicePlayer = player
        try {
            player.setDataSource(url)
            player.setOnCompletionListener { done ->
                done.release()
                if (voicePlayer === done) voicePlayer = null
            }
            // prepare blocks while the URL is fetched, so it runs off the caller's thread.
            withContext(Dispatchers.IO) { player.prepare() }
            player.start()
        } catch (e: Exception) {
            // A failed load is swallowed and its player freed; cancellation is passed on.
            runCatching { player.release() }
            if (voicePlayer === player) voicePlayer = null
            if (e is CancellationException) throw e
        }
    }

    private fun stopVoicePlayer() {
        val player = voicePlayer ?: return
        voicePlayer = null
        // stop throws in states such as preparing; release still runs.
        runCatching { player.stop() }
        runCatching { player.release() }
    }

    override fun release() {
        alertGenerator?.let { runCatching { it.release() } }
        alertGenerator = null
        pingGenerator?.let { runCatching { it.release() } }
        pingGenerator = null
        stopVoicePlayer()
    }
}
