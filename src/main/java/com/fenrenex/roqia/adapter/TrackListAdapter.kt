/*
 * Binds tracks to rows of the given layout, reusing a recycled row when one is passed in, and
 * fills each row's title and background. The download-action flag is set from outside and decides
 * whether flagged tracks are highlighted. Rows pick up a change only when the list is drawn again.
 */
package com.fenrenex.roqia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenrenex.roqia.R
import com.fenrenex.roqia.model.Track

class TrackListAdapter(context: Context, private val resource: Int, tracks: List<Track>) : ArrayAdapter<Track>(context, resource, tracks) {
    private var downloadAction = false

    fun setDownloadAction(downloadAction: Boolean) {
        this.downloadAction = downloadAction
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val track = getItem(position)!!
        view.findViewById<TextView>(R.id.track_title).text = track.title
        // In selection mode a flagged row keeps its colour when the list is redrawn.
        val color = if (downloadAction && track.download) R.color.selected_to_download else R.color.myTextPrimaryColor
        // Both branches set a colour, so a recycled row never keeps the highlight of the track it
        // showed before.
        view.setBackgroundColor(ContextCompat.getColor(context, color))
        return view
    }
}
