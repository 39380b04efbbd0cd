/*
 * Lists the tracks and lets the user pick tracks not yet on the device, download them through the
 * system DownloadManager and record them as downloaded. The download menu action checks the
 * storage permission and then swaps the main list for a second list of undownloaded tracks.
 * Tapping a row there toggles that Track's download flag. Pressing the action again maps the
 * flagged tracks to trackList indexes, clears their flags and enqueues one request per index. The
 * receiver registered in onCreate counts off the enqueued ids and records the batch once the last
 * one arrives.
 */
package com.fenrenex.roqia.activity

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenrenex.roqia.R
import com.fenrenex.roqia.adapter.TrackListAdapter
import com.fenrenex.roqia.fragment.AboutFragment
import com.fenrenex.roqia.model.Settings
import com.fenrenex.roqia.model.Track
import com.fenrenex.roqia.utils.UtilFunctions
import java.io.File

class TrackListActivity : CommonActivity() {
    /**
     * Holds the undownloaded subset shown in download_list_view. Its items are the same Track
     * objects as in trackList, so a flag set through either list is seen by both.
     */
    private val downloadTrackList = ArrayList<Track>()
    /**
     * Holds the ids returned by enqueue for the current batch. The batch counts as finished when
     * the receiver has removed every one.
     */
    private val downloadedIds = ArrayList<Long>()
    private lateinit var trackList: ArrayList<Track>
    private lateinit var listAdapter: TrackListAdapter
    /**
     * Holds the trackList indexes of the tracks chosen in the last batch, found by matching
     * titles. A title shared by several tracks adds each of their indexes.
     */
    private var downloadList: MutableList<Int> = ArrayList()
    private var selectToDownload = false
    /**
     * True while the download list is shown. It decides which list onClickAction indexes and what
     * the download action does on its next press.
     */
    private var isDownloadActionPressed = false
    private var settings: Settings? = null

    /**
     * Request code used to recognise this storage request in onRequestPermissionsResult.
     */
    private val STORAGE_REQUEST_CODE = 1000

    companion object {
        const val SPLASH_WAIT_MILLIS = 2500L
        const val ANIMATION_MILLIS = 1000L
        const val LOGO_HEIGHT_SCREEN_RATIO = 0.3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_list)

        findViewById<View>(R.id.toolbar_actionbar).visibility = View.VISIBLE
        settings = settingsService.load()

        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        MobileAds.initialize(this)
        initBannerAd()
        initInterstitial()

        // Copies trackService.tracks into a new list. Positions from the main view and the indexes
        // in downloadList all refer to this list.
        trackList = ArrayList(trackService.tracks)

        setSupportActionBar(mToolbar)
        listAdapter = TrackListAdapter(this, R.layout.track_list, trackList)

        findViewById<ListView>(R.id.track_list_view).adapter = listAdapter
        // Both views share one handler. onClickAction picks the backing list from
        // isDownloadActionPressed, so a position from either view indexes the list that view
        // shows.
        findViewById<ListView>(R.id.track_list_view).onItemClickListener = AdapterView.OnItemClickListener { _, v, position, _ -> onClickAction(position, v) }
        findViewById<ListView>(R.id.download_list_view).onItemClickListener = AdapterView.OnItemClickListener { _, v, position, _ -> onClickAction(position, v) }
    }

    private fun initInterstitial() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.admob_interstitial_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        // Each time the interstitial is closed, a fresh ad is loaded in its place.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
    }

    private fun onClickAction(position: Int, v: View) {
        val track = if (isDownloadActionPressed) downloadTrackList[position] else trackList[position]

        if (isDownloadActionPressed && track.download) {
            track.download = false
            findViewById<FloatingActionButton>(R.id.download_floating_button).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.download_start_floating_button).visibility = View.VISIBLE
            findViewById<CircularImageView>(R.id.track_image_view).visibility = View.GONE
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.myTextPrimaryColor))

            // Scans for any flagged track left. The loop breaks at the first flagged one, and only
            // reaching the last index with none flagged clears selectToDownload. For example, with
            // three tracks all unflagged, i reaches 2 and the adapter is refreshed.
            for (i in 0 until downloadTrackList.size) {
                if (downloadTrackList[i].download) {
                    break
                }
                if (i == downloadTrackList.size - 1) {
                    selectToDownload = false
                    listAdapter.notifyDataSetChanged()
                }
            }
        } else if (isDownloadActionPressed) {
            // Tapping an unflagged row in selection mode flags it for the next batch.
            track.download = true
            findViewById<FloatingActionButton>(R.id.download_floating_button).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.download_start_floating_button).visibility = View.GONE
            findViewById<CircularImageView>(R.id.track_image_view).visibility = View.GONE
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.selected_to_download))
        } else {
            // Outside selection mode, the tapped position is a trackList position and is passed to
            // PlayerActivity as trackPos.
            val bundle = Bundle()
            bundle.putInt("trackPos", position)
            startActivity(PlayerActivity::class.java, bundle)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        when (item.itemId) {
            R.id.action_download -> {
                // The first press enters selection mode through the permission check. The second
                // press ends selection mode and starts the batch.
                if (!isDownloadActionPressed) setupPermissions()
                else {
                    isDownloadActionPressed = false
                    downloadList.clear()
                    // Each flagged track is mapped to every trackList index with the same title
                    // and then unflagged. For example, flagged titles A and C in trackList [A, B,
                    // C] give downloadList [0, 2].
                    for (i in 0 until downloadTrackList.size) {
                        if (downloadTrackList[i].download) {
                            for (t in 0 until trackList.size) {
                                if (trackList[t].title == downloadTrackList[i].title) {
                                    downloadList.add(t)
                                }
                            }
                            downloadTrackList[i].download = !downloadTrackList[i].download
                        }
                    }

                    findViewById<ListView>(R.id.track_list_view).visibility = View.VISIBLE
                    findViewById<ListView>(R.id.download_list_view).visibility = View.GONE

                    listAdapter.notifyDataSetChanged()
                    selectToDownload = false

                    // Without a connection, a message is shown and nothing is enqueued, although
                    // the selection mode still ends.
                    if (!UtilFunctions.checkInternetConnection(this))
                        Toast.makeText(this, resources.getString(R.string.network_connection_error), Toast.LENGTH_LONG).show()
                    else if (downloadList.size > 0) {
                        beginDownload()
                    }

                    listAdapter.setDownloadAction(false)

                    listAdapter.notifyDataSetChanged()
                }
            }
            R.id.action_about -> {
                val aboutFragment = AboutFragment()
                aboutFragment.show(supportFragmentManager, "dialog")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only tracks not downloaded before are offered in the separate download list. Each call
     * fills downloadTrackList with them anew.
     */
    private fun completeDownloadProcessAfterRequestPermission() {
        isDownloadActionPressed = true

        listAdapter.setDownloadAction(true)

        downloadTrackList.clear()
        for (i in 0 until trackList.size) if (!UtilFunctions.isTrackDownloadedBefore(trackList[i])) downloadTrackList.add(trackList[i])
        // A new adapter is built on each entry, so the download list shows the freshly rebuilt
        // subset.
        val adapter = TrackListAdapter(this, R.layout.track_list, downloadTrackList)
        findViewById<ListView>(R.id.download_list_view).adapter = adapter
        adapter.setDownloadAction(true)

        findViewById<ListView>(R.id.track_list_view).visibility = View.GONE
        findViewById<ListView>(R.id.download_list_view).visibility = View.VISIBLE
    }

    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Without the permission, selection mode starts only from onRequestPermissionsResult after
        // a grant. With it, selection mode starts at once.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request waits for the dialog's OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Permission to access the microphone is required for this app to record audio.")
                        .setTitle("Permission required")

                builder.setPositiveButton("OK") { _, _ ->
                    makeRequest()
                }

                val dialog = builder.create()
                dialog.show()
            } else {
                makeRequest()
            }
        } else {
            completeDownloadProcessAfterRequestPermission()
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            STORAGE_REQUEST_CODE -> {
                // An empty grantResults array counts as a denial, and selection mode does not
                // start.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    Log.i("permissions", "Permission has been denied by user")
                else
                    completeDownloadProcessAfterRequestPermission()
            }
        }
    }

    private fun beginDownload() {
        // Files go to a folder named after the app, inside the app's external files directory.
        val file = File(getExternalFilesDir(null), getString(R.string.app_name))
        file.mkdirs()

        if (downloadList.size > 0) {
            for (i in 0 until downloadList.size) {
                val track = trackList[downloadList[i]]

                // Each track is saved as its title plus .mp3, so the receiver can rebuild the path
                // from the title alone. A null title throws here.
                val destFile = File(file, track.title!! + ".mp3")
                val uri = Uri.parse(track.url)
                val request = DownloadManager.Request(uri)
                        .setTitle(track.title)
                        .setDescription(getString(R.string.common_downloading))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setDestinationUri(Uri.fromFile(destFile))
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)

                val dManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Each id is kept so the receiver can ignore broadcasts for downloads not in this
                // batch.
                downloadedIds.add(dManager.enqueue(request))
            }
        }
    }

    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            //Fetching the download id received with the broadcast
            val id = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            //Checking if the received broadcast is for our enqueued download by matching download id

            if (downloadedIds.contains(id)) {
                downloadedIds.remove(id)
                // A download that did not succeed drops its track from those recorded below.
                val cursor = (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(DownloadManager.Query().setFilterById(id))
                // The query is filtered to this one id. If the download no longer exists,
                // moveToFirst is false and nothing is dropped. The failed track is found by the
                // request title, which beginDownload set to the track title.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL)
                    downloadList.removeAll { trackList[it].title == cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)) }
                cursor.close()
                // Tracks are recorded only when the last id of the batch arrives. The path rebuilt
                // here matches the destination chosen in beginDownload.
                if (downloadedIds.isEmpty()) {
                    for (i in 0 until downloadList.size) {
                        val track = trackList[downloadList[i]]
                        track.path = File(context!!.getExternalFilesDir(null), context.getString(R.string.app_name)).absolutePath + "/" + track.title + ".mp3"
                        trackService.updateTrackDownloadedStatus(track, true)
                        Toast.makeText(context, getString(R.string.download_completed), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back first clears any download flags still set. It then leaves selection mode, or leaves
        // the screen when there was neither a flag nor selection mode.
        var hadFlaggedTracks = false
        for (i in 0 until trackList.size) {
            if (trackList[i].download) {
                trackList[i].download = !trackList[i].download
                listAdapter.notifyDataSetChanged()
                selectToDownload = false
                hadFlaggedTracks = true
            }
        }

        if (isDownloadActionPressed) {
            findViewById<ListView>(R.id.track_list_view).visibility = View.VISIBLE
            findViewById<ListView>(R.id.download_list_view).visibility = View.GONE
            isDownloadActionPressed = false
            listAdapter.setDownloadAction(false)
            listAdapter.notifyDataSetChanged()
        } else if (!hadFlaggedTracks) {
            // Exiting app
            try {
                // This lookup throws when the back stack is empty. Each path through the try and
                // the catch calls super.onBackPressed exactly once.
                supportFragmentManager.getBackStackEntryAt(0)
            } catch (e: Exception) {
                if (e is NullPointerException || e is IndexOutOfBoundsException) {
                    super.onBackPressed()
                    return
                }
            }
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering pairs with the registration in onCreate. Broadcasts arriving after this no
        // longer reach onDownloadComplete.
        unregisterReceiver(onDownloadComplete)
    }
}
