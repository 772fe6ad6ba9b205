/*
 * Shows the detail screen for one mod passed in the arguments: its image, title and text, a
 * favorite toggle stored in Realm, and a two-step download button. A click on the download button
 * stores a callback in onPermissionGranted and then runs checkStoragePermission. That check
 * invokes the callback at once, or later from onRequestPermissionsResult once the permission is
 * granted. The callback branches on status: at 0 it copies the mod file, and after a two-second
 * timer shows Install and sets status to 1; at 1 it launches a minecraft import intent. The Realm
 * instance lives from onViewCreated to onDestroyView, and the back arrow removes the fragment and
 * then notifies the close listener.
 */
package mods.nature.earth0.presentation.fragment

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import io.realm.Realm

import mods.nature.earth0.AllUtils
import mods.nature.earth0.Favorites
import mods.nature.earth0.R

class DFrag() : Fragment(R.layout.frag_detail) {

    // The mod travels in the arguments, so the framework can recreate this fragment with no
    // constructor arguments.
    constructor(data: ModsItemModel) : this() { arguments = Bundle().apply { putSerializable("data", data) } }

    /**
     * Read from the arguments on every access; requireArguments throws if the fragment was built
     * with the no-argument constructor and nothing set any arguments.
     */
    private val data get() = requireArguments().getSerializable("data") as ModsItemModel

    private var closeListener: OnCloseFragmentListener? = null

    private lateinit var backArrow : AppCompatImageView
    private lateinit var downloadB : AppCompatImageView
    private lateinit var downloadT : AppCompatTextView
    private lateinit var modImage  : AppCompatImageView
    private lateinit var modTitle  : AppCompatTextView
    private lateinit var favoriteButton : AppCompatImageView
    private lateinit var desc      : AppCompatTextView
    private lateinit var realm     : Realm
    /**
     * Download state: 0 until the copy step's timer finishes, 1 once the label reads Install; only
     * the timer's onFinish changes it.
     */
    var status = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opened for each created view and closed in onDestroyView, so each open has a matching
        // close.
        realm = Realm.getDefaultInstance()


        backArrow = view.findViewById(R.id.back)
        downloadB = view.findViewById(R.id.download)
        downloadT = view.findViewById(R.id.downloadTitle)
        modImage  = view.findViewById(R.id.mod_image)
        modTitle  = view.findViewById(R.id.mod_title)
        favoriteButton = view.findViewById(R.id.detailFavorite)
        desc      = view.findViewById(R.id.mod_text)

        modImage.setImageBitmap(AllUtils.getImageFromAssets(data.image))
        modTitle.text = data.title
        desc.text     = data.text

        // A non-null result means this mod's hash is already stored as a favorite; here it only
        // picks the starting icon.
        val favorites = realm.where(Favorites::class.java).equalTo("hash", data.hash).findFirst()

        favoriteButton.apply {
            setImageDrawable(if(favorites != null){
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_on)
            }else {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_off)})
        }
        backArrow.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Removes this fragment first and then calls the listener, so the screen
                // underneath can reload its list.
                parentFragmentManager.beginTransaction().remove(this@DFrag).detach(this@DFrag).commit()
                closeListener?.onFragmentClosed()
            }
        })
        downloadB.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Replaced on every click; the granted flag is ignored because the callback is
                // only ever invoked with true.
                onPermissionGranted = { granted ->
                    if (status == 0) {
                        downloadT.text = "Downloading"

                        // Both views stay disabled while the timer runs, which blocks a second
                        // copy; status remains 0 until onFinish.
                        downloadT.isEnabled = false
                        downloadB.isEnabled = false

                        AllUtils.copyModToFile(data.file)

                        // Serves only as a delay: onTick does nothing, and after 2000 ms onFinish
                        // re-enables the button and moves to status 1.
                        object : CountDownTimer(2000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {

                            }
                            override fun onFinish() {
                                downloadT.text = "Install"
                                downloadT.isEnabled = true
                                downloadB.isEnabled = true
                                status = 1
                            }
                        }.start()
                    }else if (status == 1){
                        try {

                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                data  = Uri.parse("minecraft://?import=${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/MMods/${this@DFrag.data.file}")
                            }
                            startActivity(intent)

                        }catch (e : ActivityNotFoundException){
                            // If no app handles the minecraft scheme, this opens the store listing
                            // instead; this call sits outside the try.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")))
                        }catch (e: Exception){
                            Toast.makeText(requireContext(),"Unknown error", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                checkStoragePermission()
            }
        })
        favoriteButton.setOnClickListener {
            // Queried again on every click, because the favorite may have changed since the view
            // was built.
            val favorites = realm.where(Favorites::class.java).equalTo("hash", data.hash).findFirst()

            if(favorites != null){
                realm.executeTransaction { transaction ->
                    transaction.where(Favorites::class.java).equalTo("hash", favorites.hash).findAll().deleteAllFromRealm()
                }
                favoriteButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_off))
            }else {
                realm.executeTransaction { transaction ->

                    val number = transaction.where(Favorites::class.java).max("id")
                    // The next id is one above the current maximum, or 1 if the table is empty; a
                    // maximum of 4 gives 5.
                    var nextValue: Long = if (number != null) number.toLong() + 1 else 1

                    val realmObject = realm.createObject(Favorites::class.java, nextValue)
                    realmObject.hash = data.hash
                }

                favoriteButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_on))
                }
             }

        }
    /**
     * Null until the first download click; a permission result that arrives before then does
     * nothing.
     */
    var onPermissionGranted :((Boolean)-> Unit)? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the getDefaultInstance call in onViewCreated.
        realm.close()
    }

    fun setCloseListener(listener: OnCloseFragmentListener) {
        closeListener = listener
    }

    /*
    * Permission handling
    * */
    fun checkStoragePermission(){
        // Only the write permission is checked, although makePermReq asks for both write and read.
        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED){
            makePermReq()
        }else {
            onPermissionGranted?.invoke(true)
        }
    }

    private fun makePermReq() {
        // Request code 202 is the value that onRequestPermissionsResult checks for.
        requestPermissions(arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE ), 202)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 202) {
            // Only the first result, the write permission, decides the outcome; an empty array, as
            // from a cancelled request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted?.invoke(true)
            } else {
                Toast.makeText(requireContext(), "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
