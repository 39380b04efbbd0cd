/*
 * Robolectric tests that drive the activities through the main looper and the shadowed download
 * manager, media player, toasts and dialogs. The helpers build a track list that has been set up,
 * click menu items, tap rows and fake download completions, and they idle the looper so posted
 * work runs before the checks. Persistence is checked by reading preferences back through fresh
 * TrackService instances.
 */
package com.fenrenex.roqia

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.fenrenex.roqia.activity.PlayerActivity
import com.fenrenex.roqia.activity.SplashActivity
import com.fenrenex.roqia.activity.TrackListActivity
import com.fenrenex.roqia.model.Track
import com.fenrenex.roqia.service.TrackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shadow records each enqueued request with an id counted from 0 in order; the
     * requestCount checks and complete read it.
     */
    private val downloadManager = shadowOf(context.getSystemService(DownloadManager::class.java))

    /**
     * Runs every task posted to the main looper, so clicks, broadcasts and layouts take effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun trackList() = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()

    private fun TrackListActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id).also { idle() }

    private fun TrackListActivity.list(id: Int) = findViewById<ListView>(id)

    /**
     * Reads the adapter's items rather than the drawn rows, so no layout pass is needed.
     */
    private fun ListView.titles() = (0 until count).map { (getItemAtPosition(it) as Track).title }

    /**
     * Idles first so the rows exist; getChildAt counts visible rows, which match positions only
     * while the list is unscrolled.
     */
    private fun ListView.tap(position: Int) {
        idle()
        performItemClick(getChildAt(position), position, 0)
    }

    /**
     * Fakes the end of download id by setting its shadowed status, then broadcasting
     * DOWNLOAD_COMPLETE with that id as the system would.
     */
    private fun complete(id: Long, status: Int) {
        // DownloadManager leaves a file only when it succeeds.
        if (status == DownloadManager.STATUS_SUCCESSFUL) File(shadowOf(downloadManager.getRequest(id)).destination.path!!).createNewFile()
        shadowOf(downloadManager.getRequest(id)).status = status
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    @Test
    fun splashOpensTrackListAfterItsWait() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        // Turned during the wait, the splash still opens the list only once.
        val splash = controller.recreate().get()
        // Sleeps for real with no idle, so the check below passes only if the splash times its
        // wait by the clock.
        Thread.sleep(2000)
        assertTrue(splash.isFinishing)
        assertEquals(TrackListActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The queue of started activities is now empty, so only one list was started.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun trackListShowsTheTracksOfTheDataFile() {
        val activity = trackList()
        idle()
        val list = activity.list(R.id.track_list_view)
        // Reads drawn rows, so all three tracks must fit on screen.
        assertEquals(listOf("Al-Fatiha", "Al-Baqara", "Yasin"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.track_title).text })
        assertTrue(activity.mInterstitialAd.isLoaded)
    }

    @Test
    fun tapOpensPlayerThatPlaysTheTrackFromItsUrlOrFile() {
        val activity = trackList()
        activity.list(R.id.track_list_view).tap(1)
        // nextStartedActivity takes the player intent off the shadow's queue.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(1, intent.getIntExtra("trackPos", -1))

        // The shadow player accepts only data sources registered beforehand, so track 1's url is
        // registered first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/al-baqara.mp3"), ShadowMediaPlayer.MediaInfo())
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // Idling lets the asynchronous preparation finish, so the prepared listener starts
        // playback.
        idle()
        assertEquals("Al-Baqara", player.findViewById<TextView>(R.id.track_title).text)
        val playPause = player.findViewById<Button>(R.id.play_pause_button)
        // Playback is running, so this click pauses and the label shows play; the next click
        // resumes.
        playPause.performClick()
        assertEquals(context.getString(R.string.play), playPause.text)
        playPause.performClick()
        assertEquals(context.getString(R.string.pause), playPause.text)

        // Once downloaded, the track plays from its file: no media is known for its url any more.
        val file = File(context.filesDir, "Al-Baqara.mp3").apply { createNewFile() }
        // A separate instance persists the path and the flag, and the player's own service reads
        // them back.
        val service = TrackService(context)
        service.tracks[1].path = file.absolutePath
        service.updateTrackDownloadedStatus(service.tracks[1], true)
        ShadowMediaPlayer.resetStaticState()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo())
        // No assertion follows: setup throws if the player asks for an unregistered source.
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    @Test
    fun downloadsQueueFlaggedTracksAndRecordThemWhenComplete() {
        shadowOf(context).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = trackList()
        val downloads = activity.list(R.id.download_list_view)
        // The first click on the download menu enters selection mode.
        activity.menu(R.id.action_download)
        assertEquals(View.VISIBLE, downloads.visibility)
        downloads.tap(0)
        downloads.tap(2)
        assertEquals(context.getColor(R.color.selected_to_download), (downloads.getChildAt(2).background as ColorDrawable).color)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.download_floating_button).visibility)

        // The second click queues one request per flagged track: two in all, with Yasin as request
        // 1 in the Roqia folder.
        activity.menu(R.id.action_download)
        assertEquals(2, downloadManager.requestCount)
        val folder = File(context.getExternalFilesDir(null), "Roqia")
        assertEquals(Uri.fromFile(File(folder, "Yasin.mp3")), shadowOf(downloadManager.getRequest(1)).destination)

        // Both succeed, so a completion toast shows and tracks 0 and 2 read back as downloaded.
        for (id in 0L..1L) complete(id, DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(context.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, false, true), TrackService(context).tracks.map { it.downloaded })

        // The next round offers only the rest, and a tap flags the track of that row.
        activity.menu(R.id.action_download)
        assertEquals(listOf("Al-Baqara"), downloads.titles())
        downloads.tap(0)
        // Checked on the activity's own service, because download flags are never persisted.
        assertEquals(listOf(false, true, false), activity.trackService.tracks.map { it.download })
        activity.menu(R.id.action_download)
        assertEquals(3, downloadManager.requestCount)

        // A failed download leaves its track not downloaded.
        complete(2L, DownloadManager.STATUS_FAILED)
        // Read through a fresh service, so this is the persisted value.
        assertFalse(TrackService(context).tracks[1].downloaded)
    }

    @Test
    fun withoutNetworkDownloadShowsAnErrorAndQueuesNothing() {
        shadowOf(context).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // With no active network, the connectivity check returns false.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = trackList()
        activity.menu(R.id.action_download)
        activity.list(R.id.download_list_view).tap(0)
        activity.menu(R.id.action_download)
        assertEquals(context.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloadManager.requestCount)
    }

    @Test
    fun downloadWaitsForThePermission() {
        val activity = trackList()
        val downloads = activity.list(R.id.download_list_view)
        activity.menu(R.id.action_download)
        // Nothing is granted, so the results are delivered by hand with the request code the
        // activity answers.
        activity.onRequestPermissionsResult(1000, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.GONE, downloads.visibility)
        activity.onRequestPermissionsResult(1000, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.VISIBLE, downloads.visibility)
    }

    @Test
    fun downloadShowsTheRationaleWhenAndroidAsks() {
        // When a rationale is wanted, the menu click shows a dialog.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        trackList().menu(R.id.action_download)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backClearsFlagsAndLeavesSelectionModeBeforeTheApp() {
        shadowOf(context).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = trackList()
        activity.menu(R.id.action_download)
        activity.list(R.id.download_list_view).tap(0)
        // The first back clears the flags and shows the track list; only the second finishes.
        activity.onBackPressed()
        assertFalse(activity.trackService.tracks[0].download)
        assertEquals(View.VISIBLE, activity.list(R.id.track_list_view).visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aboutShowsItsDialog() {
        trackList().menu(R.id.action_about)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's message view holds the about text.
        assertEquals(context.getString(R.string.about_text), dialog.findViewById<TextView>(android.R.id.message).text)
    }
}
