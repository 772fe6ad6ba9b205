/*
 * Shows a full-screen splash with a percentage bar filled by a three-second countdown, then opens
 * Commodore and closes itself.
 */
package mods.nature.earth0.presentation.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import mods.nature.earth0.R

class Dreamer : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: AppCompatTextView
    private var progress = 0L
    private lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)
        progressBar = findViewById(R.id.pBar)
        progressText = findViewById(R.id.pText)

        // Ticks about every 29 ms over 3000 ms, and each tick maps the remaining time to a
        // percentage.
        timer = object : CountDownTimer(3000, 29) {
            override fun onTick(p: Long) {
                // For example, p = 3000 gives 20 / 30 = 0, p = 1520 gives 50, and p = 20 gives
                // 3000 / 30 = 100.
                progress = (3020 - p) / 30
                progressText.text = "$progress%"
                progressBar.progress = progress.toInt()
            }

            override fun onFinish() {
                startActivity(Intent(this@Dreamer, Commodore::class.java))
                // finish removes the splash, so going back from Commodore does not return to it.
                finish()
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash left before the count ends opens nothing later.
        timer.cancel()
    }
}
