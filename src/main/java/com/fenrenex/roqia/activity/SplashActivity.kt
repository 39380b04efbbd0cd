/*
 * Shows a full-screen splash layout, waits on a background thread, then closes itself and opens
 * TrackListActivity. onCreate sets the window options, sets the layout and starts the thread, and
 * onDestroy interrupts that thread.
 */
package com.fenrenex.roqia.activity

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.fenrenex.roqia.R

class SplashActivity : AppCompatActivity() {

    companion object {
        private var SPLASH_WAITING_MILLIS = 1500L
    }

    private lateinit var splashThread: Thread

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The framework throws if requestWindowFeature comes after setContentView, so the title
        // feature is dropped first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)

        splashThread = object : Thread() {
            override fun run() {
                try {
                    // The wait runs off the main thread, so the layout can draw meanwhile. An
                    // interrupt during this sleep throws, which skips both finish and the launch.
                    sleep(SPLASH_WAITING_MILLIS)
                    finish()
                    val launchNextActivity = Intent(baseContext, TrackListActivity::class.java)
                    startActivity(launchNextActivity)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        splashThread.start()
    }

    // A splash that is left or turned during the wait stops its thread, so the list opens only
    // from the splash on screen.
    override fun onDestroy() {
        super.onDestroy()
        splashThread.interrupt()
    }

}
