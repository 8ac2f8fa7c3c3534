package com.wellanix.app.data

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
