package mods.nature.earth0

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (see README: `mvn -q test -Dtest=Start`; Surefire skips it otherwise). Robolectric stands
 * in for the phone: it creates App, then the activity that the manifest names as launcher, lets the main
 * thread run for a second, and prints the visible views of the screen with their texts.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName gives Class<*>, so the cast to an activity class cannot be checked.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // One second lets posted work, such as a splash's first steps, run before printing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        println("Screen: ${activity.javaClass.simpleName}")
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        // An invisible view is skipped with all its children.
        if (view.visibility != View.VISIBLE) return
        // A view without an id has none to name, and getResourceEntryName would throw for it.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.simpleName} $id ${(view as? TextView)?.text ?: ""}".trimEnd())
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
