/*
 * Starts the subscription screen from the manifest's launcher, against a billing client that posts
 * all its answers to the main looper. That client reports no purchase unless a test fills
 * heldPurchases or sets nextPurchase. Tests therefore idle the looper before checking the texts,
 * whether the splash opened and whether the screen finished.
 */
package mods.nature.earth0

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import mods.nature.earth0.presentation.activity.Commodore
import mods.nature.earth0.presentation.activity.Dreamer
import mods.nature.earth0.presentation.activity.Following
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The start and the subscription screen, as the manifest starts them. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    /**
     * heldPurchases and nextPurchase live in a companion object shared by every test in the run,
     * so each test is reset to unpaid afterwards.
     */
    @After
    fun unpaid() {
        BillingClient.heldPurchases.clear()
        BillingClient.nextPurchase = null
    }

    /**
     * Checks that the launcher is Following, then builds it with the launch intent, so the tests
     * start it as a launch would.
     */
    private fun launcher(): ActivityController<Following> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Following::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(Following::class.java, intent)
    }

    private fun launch() = launcher().setup().get()

    /**
     * Runs every task already due on the main looper without moving its clock, which delivers the
     * billing client's posted answers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun opened(activity: Following): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun startSetsTheAppFontAndTheStore() {
        launch()
        val tab = Robolectric.setupActivity(Commodore::class.java).findViewById<TextView>(R.id.bMods)
        assertEquals("dialect/font.otf", shadowOf(tab.typeface).fontDescription.familyName)
        assertTrue(io.realm.Realm.getDefaultInstance().where(Favorites::class.java).findAll().isEmpty())
    }

    @Test
    fun unpaidStartShowsTermsAndVideoAndABuyThatEndsCancelled() {
        val started = launcher()
        val a = started.create().get()
        val terms = a.findViewById<TextView>(R.id.scrollice2)
        val placeholder = a.getString(R.string.videpmagnitofon)
        assertEquals(a.getString(R.string.buy_it_now) + placeholder, a.findViewById<TextView>(R.id.scrollice1).text)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.blocka).visibility)
        a.findViewById<View>(R.id.insertgifhere).performClick()
        // After create alone no billing answer has run. Buying is refused with a toast, and the
        // price text still holds the placeholder string.
        assertEquals("Billing not ready", ShadowToast.getTextOfLatestToast())

        started.start().resume().visible()
        // Starting and idling delivers setup and the price, $0.99 from the billing client, which
        // fills both texts and hides blocka.
        idle()
        val price = BillingClient.PRICE
        assertEquals(a.getString(R.string.buy_it_now) + price, a.findViewById<TextView>(R.id.scrollice1).text)
        assertEquals(a.getString(R.string.rendfield_1) + price + a.getString(R.string.rand_field2xt) + price +
                a.getString(R.string.rand_closefield), terms.text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.blocka).visibility)
        val video = shadowOf(a.findViewById<VideoView>(R.id.scarface_vhs)).videoURIString
        assertEquals("android.resource://mods.nature.earth0/2131755008", video)
        // The video URI names a resource by id, and this check ties that id to a raw resource.
        assertEquals("raw", a.resources.getResourceTypeName(2131755008))

        a.findViewById<View>(R.id.insertgifhere).performClick()
        idle()
        // With nextPurchase unset, the flow answers USER_CANCELED, so nothing opens and the screen
        // stays.
        assertNull(opened(a))
        assertFalse(a.isFinishing)
    }

    @Test
    fun onlyTopAddonsFoundAtStartOpensSplash() {
        // Only a held purchase of top_addons opens the splash and finishes; any other sku leaves
        // the screen in place.
        for ((sku, opens) in listOf("other" to false, "top_addons" to true)) {
            BillingClient.heldPurchases.apply { clear(); add(Purchase(sku, "token")) }
            val a = launch()
            idle()
            assertEquals(opens, opened(a)?.component?.className == Dreamer::class.java.name)
            assertEquals(opens, a.isFinishing)
        }
    }

    @Test
    fun purchaseMadeAndAcknowledgedOpensSplash() {
        // nextPurchase is bought only when the flow asks for the same sku. It is then added to
        // heldPurchases and reported as OK.
        BillingClient.nextPurchase = Purchase("top_addons", "token")
        val a = launch()
        idle()
        a.findViewById<View>(R.id.insertgifhere).performClick()
        // This idle runs the posted purchase update, and any answers it leads to, before the
        // splash is checked.
        idle()
        assertEquals(Dreamer::class.java.name, opened(a)!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun linksOpenTheirAddresses() {
        val a = launch()
        // Each link's address comes from its string resource and must be opened as an ACTION_VIEW
        // intent.
        for ((link, address) in listOf(R.id.clickme1 to R.string.uiieid, R.id.clickme2 to R.string.zzxcrrw)) {
            a.findViewById<View>(link).performClick()
            val sent = opened(a)!!
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(Uri.parse(a.getString(address)), sent.data)
        }
    }
}
