package com.wellanix.app.data

/**
 * Reads AndroidPlatformContext.appContext at call time, so it must be set by then.
 */
fun createVoiceRecorder(): VoiceRecorder = AndroidVoiceRecorder(AndroidPlatformContext.appContext)
