/*
 * Plays the track chosen by the trackPos extra, which defaults to 0. It uses the local file when
 * the download is recorded and the file still exists, and the url otherwise. The player prepares
 * asynchronously and starts as soon as it is ready. The single button toggles between pause and
 * play, and its label names the action the next click will take.
 */
package com.fenrenex.roqia.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.fenrenex.roqia.R
import com.fenrenex.roqia.utils.UtilFunctions

class PlayerActivity : CommonActivity() {
    private val mediaPlayer = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // A position outside the track list throws here, before any player setup.
        val track = trackService.tracks[intent.getIntExtra("trackPos", 0)]
        findViewById<TextView>(R.id.track_title).text = track.title

        // A downloaded track plays from its file, any other streams from its url.
        mediaPlayer.setDataSource(if (UtilFunctions.isTrackDownloadedBefore(track)) track.path else track.url)
        mediaPlayer.setOnPreparedListener { it.start() }
        mediaPlayer.prepareAsync()

        val playPauseButton = findViewById<Button>(R.id.play_pause_button)
        playPauseButton.setOnClickListener {
            if (mediaPlayer.isPlaying) mediaPlayer.pause() else mediaPlayer.start()
            playPauseButton.setText(if (mediaPlayer.isPlaying) R.string.pause else R.string.play)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the native player; the activity must not touch it after this.
        mediaPlayer.release()
    }
}
