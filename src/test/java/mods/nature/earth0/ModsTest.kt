/*
 * Drives the main screen under Robolectric through the mods list, the favourites tab and the
 * detail screen, checking titles, heart icons and what the Realm store holds after each tap.
 * list() and row() read whichever fragment is on top, so they follow the screen a tap just opened
 * or closed. Every click is followed by idling the main looper, so posted work and fragment
 * transactions land before the next assertion. Favourites are checked both on screen and in the
 * store, as id and hash pairs in saved order. Further tests cover recreation, a rerun of the
 * application's start, and downloading with and without storage permission.
 */
package mods.nature.earth0

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import mods.nature.earth0.presentation.activity.Commodore
import mods.nature.earth0.presentation.fragment.DFrag
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The two lists, the detail with its download, and favourites that last. */
@RunWith(RobolectricTestRunner::class)
class ModsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: Commodore

    /**
     * Advances the main looper's clock by ms and runs every task due by then. With the default 0
     * it runs only what is already due: enough for clicks and fragment transactions, but not for
     * delayed posts such as the download's two seconds.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup() takes the activity through create, start, resume and visible. The activity is kept
     * in main because every other helper reads from it, and the controller is returned so a test
     * can recreate the activity.
     */
    private fun start() = Robolectric.buildActivity(Commodore::class.java).setup().also { main = it.get(); idle() }

    /**
     * Reads the RecyclerView of the last fragment the manager holds. After a tab switch that is
     * the favourites list, and after a detail closes it is the list beneath it.
     */
    private fun list() = main.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Only laid-out rows have a holder; the !! turns a missing one into a failure instead of a
     * null.
     */
    private fun row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView

    private fun rows() = list().adapter!!.itemCount

    private fun tap(view: View, id: Int) = view.findViewById<View>(id).performClick().also { idle() }

    /**
     * Returns the drawable resource the image was created from, which is how the tests tell
     * ic_favorite_on from ic_favorite_off.
     */
    private fun heart(view: View, id: Int) =
        shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Each favourite as an id and hash pair, in the order the store keeps them, which is the order
     * they were saved.
     */
    private fun stored() = Realm.getDefaultInstance().where(Favorites::class.java).findAll().map { it.id to it.hash }

    private fun openDetail(position: Int): DFrag {
        row(position).performClick()
        idle()
        // The cast fails with ClassCastException if the click did not put a detail fragment on
        // top.
        return main.supportFragmentManager.fragments.last() as DFrag
    }

    @Test
    fun modsListHeartsToggleFavouritesWithIdsFromTheLargest() {
        start()
        assertEquals(3, rows())
        assertEquals("Oak Forest", row(0).findViewById<TextView>(R.id.mod_title).text)
        assertEquals("New textures for every stone tool.", row(1).findViewById<TextView>(R.id.mod_text).text)
        assertTrue(row(0).findViewById<ImageView>(R.id.mod_image).drawable != null)
        assertEquals(R.drawable.ic_favorite_off, heart(row(0), R.id.favorite_button))

        tap(row(0), R.id.favorite_button)
        tap(row(1), R.id.favorite_button)
        assertEquals(R.drawable.ic_favorite_on, heart(row(0), R.id.favorite_button))
        // Favouriting rows 0 and 1 in that order gives ids 1 and 2.
        assertEquals(listOf(1L to "a1f0", 2L to "b2e1"), stored())
        tap(row(0), R.id.favorite_button)
        tap(row(2), R.id.favorite_button)
        assertEquals(R.drawable.ic_favorite_off, heart(row(0), R.id.favorite_button))
        // Worked ids: after id 1 is removed only id 2 is left. The next favourite therefore takes
        // the largest id plus one, 3, and not the count plus one, which would repeat 2.
        assertEquals(listOf(2L to "b2e1", 3L to "c3d2"), stored())

        tap(main.window.decorView, R.id.bFavorites)
        assertEquals(2, rows())
        assertEquals("Stone Tools", row(0).findViewById<TextView>(R.id.mod_title).text)
        tap(row(0), R.id.favorite_button)
        // Un-hearting inside the favourites tab removes the row from that list at once, leaving
        // Night Sky alone.
        assertEquals(1, rows())
        assertEquals("Night Sky", row(0).findViewById<TextView>(R.id.mod_title).text)
        assertEquals(listOf(3L to "c3d2"), stored())
    }

    @Test
    fun detailHeartTogglesAndArrowOrBackRefreshesTheList() {
        start()
        val detail = openDetail(1).requireView()
        assertEquals("Stone Tools", detail.findViewById<TextView>(R.id.mod_title).text)
        tap(detail, R.id.detailFavorite)
        assertEquals(R.drawable.ic_favorite_on, heart(detail, R.id.detailFavorite))
        tap(detail, R.id.back)
        // Going back through the arrow must refresh the list beneath, so row 1's heart shows the
        // favourite that was set in the detail.
        assertEquals(R.drawable.ic_favorite_on, heart(row(1), R.id.favorite_button))

        tap(main.window.decorView, R.id.bFavorites)
        // Stone Tools is the only favourite, so it is row 0 of the favourites tab.
        val again = openDetail(0).requireView()
        tap(again, R.id.detailFavorite)
        assertEquals(R.drawable.ic_favorite_off, heart(again, R.id.detailFavorite))
        assertEquals(emptyList<Pair<Long, String>>(), stored())
        main.onBackPressed()
        idle()
        // Back from the detail must reload the favourites list, which is now empty.
        assertEquals(0, rows())
    }

    @Test
    fun detailOnTheBackStackSurvivesRecreation() {
        val screen = start()
        openDetail(2)
        main = screen.recreate().get()
        // After one pop, the top fragment must still be a detail that shows the mod from row 2, so
        // what it shows survived the rebuild.
        main.supportFragmentManager.popBackStackImmediate()
        val detail = (main.supportFragmentManager.fragments.last() as DFrag).requireView()
        assertEquals("Night Sky", detail.findViewById<TextView>(R.id.mod_title).text)
    }

    @Test
    fun favouritesLastAcrossAStart() {
        start()
        tap(row(2), R.id.favorite_button)
        // Rerunning the application's onCreate before a new activity mimics a new launch. As the
        // first favourite of an empty store, Night Sky has id 1.
        app.onCreate()
        start()
        assertEquals(listOf(1L to "c3d2"), stored())
        assertEquals(R.drawable.ic_favorite_on, heart(row(2), R.id.favorite_button))
    }

    /**
     * The file a download writes, oak_forest.mcpack in the MMods folder of the public Downloads
     * directory. It is a getter, so the path is resolved on each use.
     */
    private val copy get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MMods/oak_forest.mcpack")

    @Test
    fun grantedDownloadCopiesThenInstallSendsTheImport() {
        // With both storage permissions granted up front, the download tap starts copying at once
        // and asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        start()
        val detail = openDetail(0).requireView()
        val label = detail.findViewById<TextView>(R.id.downloadTitle)
        tap(detail, R.id.download)
        // The copy already exists right after the tap and matches the bundled asset byte for byte,
        // while the label still reads Downloading.
        assertArrayEquals(app.assets.open("elocution/oak_forest.mcpack").readBytes(), copy.readBytes())
        assertEquals("Downloading", label.text)
        assertFalse(label.isEnabled || detail.findViewById<ImageView>(R.id.download).isEnabled)
        // The switch to Install, with both views re-enabled, is posted with a delay; 2000 ms of
        // looper time is enough for it to run.
        idle(2000)
        assertEquals("Install", label.text)
        assertTrue(label.isEnabled && detail.findViewById<ImageView>(R.id.download).isEnabled)

        tap(detail, R.id.download)
        // The second tap passes the copied file's path to the import link as the intent's data
        // URI.
        assertEquals(Uri.parse("minecraft://?import=${copy.path}"), shadowOf(main).nextStartedActivity.data)

        val store = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        // With activity checking on, Robolectric throws for any intent that nothing resolves. Only
        // the store page was registered, so the import link fails and the third tap opens the
        // store page instead.
        shadowOf(app).checkActivities(true)
        tap(detail, R.id.download)
        assertEquals(store.data, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun permissionAnswerReachesTheDetail() {
        // The denied answer runs first. The copy file persists between passes, so it can only be
        // shown missing before the granted pass writes it.
        for (answer in intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            ShadowToast.reset()
            start()
            val detail = openDetail(0).requireView()
            // Without granted permissions, the download tap asks for them instead of copying.
            tap(detail, R.id.download)
            val asked = shadowOf(main).lastRequestedPermission
            assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in asked.requestedPermissions)
            // The same answer goes to both requested permissions. It enters through the activity,
            // which has to pass it on to the detail fragment.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { answer })
            idle()
            val denied = answer == PackageManager.PERMISSION_DENIED
            assertEquals(denied, ShadowToast.getTextOfLatestToast() == "Permission denied")
            assertEquals(!denied, copy.exists())
            assertEquals(if (denied) "Download" else "Downloading", detail.findViewById<TextView>(R.id.downloadTitle).text)
        }
    }
}
