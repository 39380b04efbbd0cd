/*
 * Two checks: a connectivity check that returns false when there is no active network, and a
 * download check that needs both the recorded flag and the file still on disk.
 */
package com.fenrenex.roqia.utils

import android.content.Context
import android.net.ConnectivityManager
import com.fenrenex.roqia.model.Track
import java.io.File

object UtilFunctions {
    fun checkInternetConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isTrackDownloadedBefore(track: Track) = track.downloaded && track.path?.let { File(it).exists() } == true
}
