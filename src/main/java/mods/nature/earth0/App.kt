/*
 * Sets up process-wide state when the application starts: a view interceptor that gives inflated
 * views a default font from assets, and a default Realm configuration that wipes the database
 * instead of migrating it when the schema changes.
 */
package mods.nature.earth0

import android.app.Application
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.realm.Realm
import io.realm.RealmConfiguration

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        ViewPump.init(ViewPump.builder()
            .addInterceptor(CalligraphyInterceptor(
                CalligraphyConfig.Builder()
                    .setDefaultFontPath("dialect/font.otf")
                    .build()
            ))
            .build())

        Realm.init(applicationContext)
        Realm.setDefaultConfiguration(RealmConfiguration
        .Builder()
            .deleteRealmIfMigrationNeeded()
            .allowWritesOnUiThread(true)
            .build())

        // This is set last, so code that reads instance sees a fully configured app.
        instance = this
    }

    companion object {
        private val skubieDoo = "top_addons"
        lateinit var instance: App
            private set

        fun getSkubieDoo() = this.skubieDoo
    }
}
