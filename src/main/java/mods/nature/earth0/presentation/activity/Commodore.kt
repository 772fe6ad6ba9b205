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

    private val mf = MFrag()
    private val ff = FavFrag()

    private lateinit var fm: FragmentManager
    private lateinit var mb: AppCompatButton
    private lateinit var fb: AppCompatButton

    /**
     * Tracks which tab is shown, so a repeated tap on the active tab is ignored.
     */
    private var cw = 0 //0 - mf, 1 - ff

    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fm = supportFragmentManager
        mb = findViewById(R.id.bMods)
        fb = findViewById(R.id.bFavorites)

        mb.setOnClickListener {
            // Also redraws when more than one fragment is attached, which resets a nested screen
            // back to the tab root.
            if (cw != 0 || fm.fragments.size > 1) {
                fm.fragments.clear()
                fm.beginTransaction().apply {
                    setReorderingAllowed(true)
                    replace(R.id.main_container, mf)
                    addToBackStack(null)
                    commit()
                }
                // Called right after commit, while the transaction is still pending, so the
                // fragment may not be attached yet.
                mf.onFragmentClosed()

                mb.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_active))
                fb.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_deactive))

                cw = 0
            }
        }

        fb.setOnClickListener {
            if (cw != 1 || fm.fragments.size > 1) {
                fm.fragments.clear()
                fm.beginTransaction().apply {
                    setReorderingAllowed(true)
                    replace(R.id.main_container, ff)
                    addToBackStack(null)
                    commit()
                }

                mb.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_deactive))
                fb.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_active))

                cw = 1
            }
        }

        // Every tab switch goes on the back stack, so Back steps through earlier tabs before the
        // exit check.
        fm.beginTransaction().apply {
            setReorderingAllowed(true)
            replace(R.id.main_container, mf)
            addToBackStack(null)
            commit()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onBackPressed() {
        // With one fragment left, the first Back only shows a toast; a second press within 2000 ms
        // finishes the activity.
        if (fm.fragments.size == 1) {
            if (doubleBackToExitPressedOnce) {
                finish()
                return
            } else {
                doubleBackToExitPressedOnce = true
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
                // Clears the flag after two seconds, so a slower second press starts over.
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        } else {
            super.onBackPressed()

            // Tells the tab that cw points to after the pop.
            if (cw == 0) mf.onFragmentClosed()
            else ff.onFragmentClosed()
        }
    }
}
