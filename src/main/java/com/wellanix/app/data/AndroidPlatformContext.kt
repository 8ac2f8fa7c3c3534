/*
 * Holds the application context and sets up process-wide services at startup. init must run before
 * appContext is read, because the lateinit property throws if it is read first.
 */
package com.wellanix.app.data

import android.content.Context
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

object AndroidPlatformContext {
    lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
        ensureFirebaseInitialized(appContext)
        patchTlsProviderIfNeeded(appContext)
    }

    private fun patchTlsProviderIfNeeded(context: Context) {
        // installIfNeeded can block, so it runs on a separate thread. Failures are ignored, so
        // startup goes ahead with the existing security provider.
        Thread {
            try {
                ProviderInstaller.installIfNeeded(context)
            } catch (_: Throwable) {
                // Fail silently
            }
        }.start()
    }

    private fun ensureFirebaseInitialized(context: Context) {
        // Does nothing when a FirebaseApp already exists, so repeated init calls do not initialize
        // it twice.
        if (FirebaseApp.getApps(context).isNotEmpty()) return

        val options = FirebaseOptions.Builder()
            .setApiKey("placeholder-api-key")
            .setApplicationId("1:000000000000:android:0000000000000000")
            .setProjectId("wellanix-placeholder")
            .build()

        FirebaseApp.initializeApp(context, options)
    }
}
