/*
 * Starts MainActivity with location and audio permissions already granted and MapServicesStandIn's
 * base URL in the wellanix.serviceBaseUrl property. It then waits about three seconds of wall
 * time, idling Compose after each 100 ms sleep. Finally it draws every root view the window
 * manager holds into a bitmap and writes each one out as a numbered PNG.
 */
package com.wellanix.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.wellanix.stubs.MapServicesStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not part of the test run: MainActivity under Robolectric (the
 * phone's stand-in) with the stand-ins from stubs/; saves a PNG of every window to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        // MapServicesStandIn.start() returns the base URL that the app's services are pointed at,
        // and it is set before the activity is launched.
        System.setProperty("wellanix.serviceBaseUrl", MapServicesStandIn.start())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            // Let the app settle: the store and the tiles answer on background threads.
            repeat(30) {
                Thread.sleep(100)
                rule.waitForIdle()
            }
            // WindowManagerGlobal is a hidden framework class, so reflection reads its mViews list
            // to reach every added root view, including dialogs and popups, not only the
            // activity's window.
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            @Suppress("UNCHECKED_CAST")
            val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
            views.forEachIndexed { i, view ->
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the index follows the view's
                // position in mViews.
                val file = File("target/window$i.png").absoluteFile
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("window $i: $file")
            }
        }
    }
}
