/*
 * Checks the splash screen's timed progress and its hand-off to the main screen, then the main
 * screen's two tabs and its press-twice Back exit. The main looper's clock is used to step through
 * each delay.
 */
package mods.nature.earth0

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import mods.nature.earth0.presentation.activity.Commodore
import mods.nature.earth0.presentation.activity.Dreamer
import mods.nature.earth0.presentation.fragment.FavFrag
import mods.nature.earth0.presentation.fragment.MFrag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The splash and the main screen's tabs and Back. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Moves the looper clock forward by ms, running each task whose delay has passed.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun splashCountsToAbout100AndOpensMainScreen() {
        val a = Robolectric.setupActivity(Dreamer::class.java)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        idle(2980)
        val progress = a.findViewById<ProgressBar>(R.id.pBar).progress
        // At 2980 ms the bar must be nearly full, anywhere from 98 to 100, and the text must show
        // the same number with a percent sign.
        assertTrue("$progress", progress in 98..100)
        assertEquals("$progress%", a.findViewById<TextView>(R.id.pText).text.toString())
        assertNull(shadowOf(a).nextStartedActivity)
        // No activity has started at 2980 ms, but one has by 3080 ms, so the hand-off falls within
        // that last 100 ms.
        idle(100)
        assertEquals(Commodore::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun tabsSwapListsAndColoursAndBackTwiceExits() {
        val a = Robolectric.setupActivity(Commodore::class.java)
        val fm = a.supportFragmentManager
        val mods = a.findViewById<View>(R.id.bMods)
        val favs = a.findViewById<View>(R.id.bFavorites)
        fun colour(v: View) = (v.background as ColorDrawable).color
        assertTrue(fm.findFragmentById(R.id.main_container) is MFrag)

        favs.performClick()
        idle(0)
        assertTrue(fm.findFragmentById(R.id.main_container) is FavFrag)
        assertEquals(a.getColor(R.color.bottom_active), colour(favs))
        assertEquals(a.getColor(R.color.bottom_deactive), colour(mods))
        val entries = fm.backStackEntryCount
        favs.performClick()
        idle(0)
        // Tapping the tab that is already shown must not push another back stack entry.
        assertEquals(entries, fm.backStackEntryCount)

        mods.performClick()
        idle(0)
        assertTrue(fm.findFragmentById(R.id.main_container) is MFrag)
        assertEquals(a.getColor(R.color.bottom_active), colour(mods))

        a.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        // 2100 ms is past the exit window, so the next press counts as a first press again and
        // does not finish. Only the press right after it exits.
        idle(2100)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
