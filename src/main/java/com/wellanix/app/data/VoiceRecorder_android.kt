package com.wellanix.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads AndroidPlatformContext.appContext at call time, so it must be set by then.
 */
fun createVoiceRecorder(): VoiceRecorder = AndroidVoiceRecorder(AndroidPlatformContext.appContext)

class AndroidVoiceRecorder(private val context: Context) : VoiceRecorder {
    /**
     * Every recording goes to this one file, replacing the previous recording.
     */
    private val outputFile = File(context.cacheDir, "voice_message.m4a")
    private var recorder: MediaRecorder? = null

    @Suppress("DEPRECATION")
    private fun newRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()

    private fun hasRecordPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    override suspend fun startRecording(): Boolean = withContext(Dispatchers.IO) {
        if (!hasRecordPermission()) return@withContext false
        // A recording still running is dropped before the file is reused.
        recorder?.let { old -> runCatching { old.release() } }
        recorder = null
        outputFile.delete()
        var rec: MediaRecorder? = null
        try {
            rec = newRecorder()
            // AAC in an MPEG-4 container at 64 kbps / 44.1 kHz.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(64_000)
            rec.setAudioSamplingRate(44_100)
            rec.setOutputFile(outputFile.absolutePath)
            rec.prepare()
            rec.start()
            recorder = rec
            true
        } catch (e: Exception) {
            // Microphone busy or recorder setup failed: nothing is recording.
            rec?.let { runCatching { it.release() } }
            false
        }
    }

    override suspend fun stopRecording(): ByteArray = withContext(Dispatchers.IO) {
        val rec = recorder
        recorder = null
        if (rec != null) {
            // stop throws when no audio arrived; that counts as nothing recorded.
            val stopped = runCatching { rec.stop() }.isSuccess
            runCatching { rec.release() }
            if (!stopped) return@withContext ByteArray(0)
        }
        // A missing file gives empty bytes.
        if (!outputFile.exists()) return@withContext ByteArray(0)
        runCatching { outputFile.readBytes() }.getOrDefault(ByteArray(0))
    }

    override fun release() {
        recorder?.let { runCatching { it.release() } }
        recorder = null
    }
}
