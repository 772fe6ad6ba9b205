/*
 * Hosts two tabs in one container and swaps between MFrag and FavFrag through fragment
 * transactions driven by two bottom buttons. currentTab records which tab was last chosen, and
 * together with the attached fragment count it decides whether a button press does anything. Each
 * switch adds to the back stack. A back press either pops it and calls onFragmentClosed on the
 * current tab or, when one fragment is left, needs a second press within two seconds to close the
 * activity.
 */
package mods.nature.earth0.presentation.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import mods.nature.earth0.R
import mods.nature.earth0.presentation.fragment.FavFrag
import mods.nature.earth0.presentation.fragment.MFrag

class Commodore : AppCompatActivity() {

    private val modsFragment = MFrag()
    private val favoritesFragment = FavFrag()

    private lateinit var fm: FragmentManager
    private lateinit var modsButton: AppCompatButton
    private lateinit var favoritesButton: AppCompatButton

    private var currentTab = 0 //0 - modsFragment, 1 - favoritesFragment

    /**
     * The first back press at the root sets this, and a delayed post clears it after two seconds.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fm = supportFragmentManager
        modsButton = findViewById(R.id.bMods)
        favoritesButton = findViewById(R.id.bFavorites)

        modsButton.setOnClickListener {
            // Pressing the active tab again only acts when more than one fragment is attached, for
            // example when another fragment sits above it.
            if (currentTab != 0 || fm.fragments.size > 1) {
                fm.fragments.clear()
                fm.beginTransaction().apply {
                    setReorderingAllowed(true)
                    replace(R.id.main_container, modsFragment)
                    addToBackStack(null)
                    commit()
                }
                modsFragment.onFragmentClosed()

                modsButton.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_active))
                favoritesButton.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_deactive))

                currentTab = 0
            }
        }

        favoritesButton.setOnClickListener {
            if (currentTab != 1 || fm.fragments.size > 1) {
                fm.fragments.clear()
                fm.beginTransaction().apply {
                    setReorderingAllowed(true)
                    replace(R.id.main_container, favoritesFragment)
                    addToBackStack(null)
                    commit()
                }

                modsButton.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_deactive))
                favoritesButton.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_active))

                currentTab = 1
            }
        }

        // Shows the mods tab at start, matching currentTab's initial 0, and adds it to the back
        // stack like the button switches do.
        fm.beginTransaction().apply {
            setReorderingAllowed(true)
            replace(R.id.main_container, modsFragment)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Wrapping the base context lets the ViewPump interceptors set in App act on the views this
     * activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onBackPressed() {
        // A single attached fragment counts as the root, where back asks for confirmation instead
        // of popping.
        if (fm.fragments.size == 1) {
            if (doubleBackToExitPressedOnce) {
                finish()
                return
            } else {
                doubleBackToExitPressedOnce = true
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        } else {
            super.onBackPressed()

            // Tells the tab that currentTab points to after the pop.
            if (currentTab == 0) modsFragment.onFragmentClosed()
            else favoritesFragment.onFragmentClosed()
        }
    }
}
