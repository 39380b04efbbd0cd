/*
 * Builds the track list from bundled arrays of titles and urls. Each track's downloaded flag and
 * path are kept in private preferences keyed by url, so a new instance sees what an earlier one
 * recorded.
 */
package com.fenrenex.roqia.service

import android.content.Context
import com.fenrenex.roqia.R
import com.fenrenex.roqia.model.Track

class TrackService(context: Context) {
    private val preferences = context.getSharedPreferences("tracks", Context.MODE_PRIVATE)

    // Titles and urls come from the string arrays shipped with the app; the downloaded status and
    // path are read back from what updateTrackDownloadedStatus kept.
    val tracks: List<Track> = context.resources.getStringArray(R.array.track_titles)
            .zip(context.resources.getStringArray(R.array.track_urls)) { title, url ->
                Track(title, url, preferences.getString("$url.path", null), preferences.getBoolean("$url.downloaded", false))
            }

    /**
     * The track's current path is written too, so set the path before calling; apply saves
     * asynchronously.
     */
    fun updateTrackDownloadedStatus(track: Track, downloaded: Boolean) {
        track.downloaded = downloaded
        preferences.edit().putBoolean("${track.url}.downloaded", downloaded).putString("${track.url}.path", track.path).apply()
    }
}
