/*
 * Gates entry to the Dreamer activity behind a subscription. onCreate builds the billing client
 * and starts its connection. When setup succeeds, existing subscriptions are checked: a matching
 * purchased one opens Dreamer at once. Otherwise the looping video plays, the blocking layout is
 * hidden and the subscription's details are fetched to fill the price texts and arm the purchase
 * button. A new purchase is acknowledged before Dreamer opens. The shared state is the client and
 * the fetched details, which stay null until the query returns.
 */
package mods.nature.earth0.presentation.activity

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.bumptech.glide.Glide

import mods.nature.earth0.App
import mods.nature.earth0.R

/**
 * The activity is its own purchase and connection listener, so billing callbacks come back into
 * the overrides below.
 */
class Following : AppCompatActivity(), PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Assigned in lbf, which onCreate calls before anything else reads it.
     */
    private lateinit var scarFace:BillingClient
    /**
     * Stays null until querySkuDetailsAsync returns details for the configured sku; the purchase
     * button needs it.
     */
    private var cocainum: SkuDetails?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alpachinow)
        lbf()
        prepareButton()
        // Passing null fills the price texts with the fallback string until real details arrive.
        combineprices(null)
    }

    private fun initPlayer() {
        findViewById<VideoView>(R.id.scarface_vhs).apply {
            // Points the video view at a raw resource of this app's own package.
            setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.loop}"))
            // Looping is set here because the MediaPlayer only exists once the video is prepared.
            setOnPreparedListener { mp: MediaPlayer ->
                mp.isLooping = true
                mp.start()
            }
        }
    }
    private fun prepareButton() {
        findViewById<ImageView>(R.id.insertgifhere).apply {
            Glide.with(this@Following).load(R.drawable.applegiff).into(this)
            setOnClickListener {
                // While the details are still null, the run branch shows the toast instead of
                // starting a purchase.
                cocainum?.let {
                    if (scarFace.launchBillingFlow(
                           this@Following,
                            BillingFlowParams.newBuilder()
                                .setSkuDetails(it)
                                .build()
                        ) == null
                    ) {
                        activitySays("Billing not ready")
                    }
                }?:run {activitySays("Billing not ready")}
            }
        }
        findViewById<TextView>(R.id.clickme1).apply {
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // Opens the URI stored in a string resource with any app that handles
                    // ACTION_VIEW.
                    startActivity(Intent(Intent.ACTION_VIEW, getString(R.string.uiieid).toUri()).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
            })
        }
        findViewById<TextView>(R.id.clickme2).apply {
            setOnClickListener (object: View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivity(Intent(Intent.ACTION_VIEW, getString(R.string.zzxcrrw).toUri()).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
            })
        }
    }


    private fun lbf() {
        scarFace = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // Connecting is asynchronous; the outcome arrives in onBillingSetupFinished.
        scarFace.startConnection(this)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Any other response code, including a user cancel, is ignored without feedback.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            processP1(purchases)
        }
    }

    private fun processP1(purchases: MutableList<Purchase>?) {
        purchases?.let {
            for (purchase: Purchase in it) {
                // Only purchased items with the configured sku pass; pending ones are neither
                // acknowledged nor let through.
                if (purchase.sku == App.getSkubieDoo() && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    scarFace.acknowledgePurchase(acknowledgePurchaseParams,
                        object: AcknowledgePurchaseResponseListener{
                            override fun onAcknowledgePurchaseResponse(billingResult:
                                                                       BillingResult) {
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                                    // Dreamer opens only after acknowledgement reports OK, once
                                    // per matching purchase.
                                    gira()
                                }
                            }
                        })
                }
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
            // Only subscriptions are queried; a failed setup leaves the screen showing the
            // placeholder prices.
            val queryPurchases = scarFace.queryPurchases(BillingClient.SkuType.SUBS)
            processOldPurchases(queryPurchases.purchasesList)
        }
    }

    // An existing subscription skips the purchase screen.
    private fun processOldPurchases(purchasesList: List<Purchase>?) {
        // Set true if any entry in the list matches; an empty or null list leads to the purchase
        // path.
        var mioPurchase = false
        purchasesList?.let {
            for (face in it) {
                if (face.sku == App.getSkubieDoo() && face.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    mioPurchase = true
                }
            }
        }
        if (mioPurchase){
            gira()
        } else {
            processWithNewSku()
        }
    }

    /**
     * Runs only when no owned subscription was found, so the video and the unblocked layout appear
     * just for users who still have to buy.
     */
    private fun processWithNewSku() {
        initPlayer()
        blokerOff()
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(App.getSkubieDoo()))
            .setType(BillingClient.SkuType.SUBS)
            .build()
        scarFace.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                // If several entries matched, the last one processed would be the one kept.
                for (skuDetails in skuDetailsList) {
                    if (skuDetails.sku == App.getSkubieDoo()) {
                        cocainum = skuDetails
                        combineprices(skuDetails)
                    }
                }
            }
        }
    }

    private fun combineprices(c: SkuDetails?) {
        // With c null this gives buy_it_now followed by the fallback string; with details, their
        // formatted price replaces the fallback.
        val joinedString = getString(R.string.buy_it_now).plus(c?.price?:getString(R.string.videpmagnitofon))
        findViewById<TextView>(R.id.scrollice1).text = joinedString
        // The same price, or the fallback, is inserted twice between the three text parts.
        val joinedString2 = getString(R.string.rendfield_1)
            .plus(c?.price?:getString(R.string.videpmagnitofon))
            .plus(getString(R.string.rand_field2xt))
            .plus(c?.price?:getString(R.string.videpmagnitofon))
            .plus(getString(R.string.rand_closefield))
        findViewById<TextView>(R.id.scrollice2).text = joinedString2

    }
    /**
     * Hides the blocking layout so the purchase screen beneath it becomes visible.
     */
    private fun blokerOff() { findViewById<LinearLayout>(R.id.blocka).apply { visibility = View.GONE} }
    /**
     * No reconnection is attempted; later calls on the client run without a connection.
     */
    override fun onBillingServiceDisconnected() {

    }

    internal fun activitySays(activitySaysS: String) { Toast.makeText(this, activitySaysS,Toast.LENGTH_SHORT).show()  }

    private fun gira() {
        startActivity(Intent(this, Dreamer::class.java))
        // Finishing removes this screen from the back stack, so Back does not return to it.
        finish()
    }
}
