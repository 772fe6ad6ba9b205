/*
 * Runs the mod list screen: it reads the entries from a JSON asset with Gson, shows them through
 * MAdapter and keeps favorites in Realm. The Realm instance opens in onCreate and closes in
 * onDestroy. onViewCreated must build the adapter before it calls loadFavorites, which pushes the
 * results into the adapter. A row tap opens a DFrag for that entry, and a favorite tap adds or
 * removes a Favorites record by hash. Both a toggle and the closing of the detail screen reload
 * favorites into the adapter.
 */
package mods.nature.earth0.presentation.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import io.realm.Realm
import mods.nature.earth0.AllUtils
import mods.nature.earth0.Favorites
import mods.nature.earth0.R

class MFrag : Fragment(R.layout.fragment_mods), OnClickListener, OnCloseFragmentListener {

    private val json = Gson()
    private lateinit var recyclerAdapter: MAdapter
    /**
     * This is the same list given to the adapter, so positions from its callbacks index it
     * directly.
     */
    private lateinit var dataList: List<ModsItemModel>
    private var favList: List<Favorites> = emptyList()
    private lateinit var realm: Realm
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        realm = Realm.getDefaultInstance()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created and filled before loadFavorites runs at the end, because that
        // method calls recyclerAdapter.
        dataList = loadMods()
        recyclerAdapter = MAdapter()
        recyclerAdapter.setDataList(dataList)
        recyclerAdapter.setListener(this)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = recyclerAdapter
        recyclerView.setHasFixedSize(true)
        loadFavorites()
    }

    override fun onItemSelected(position: Int) {
        val item = dataList[position]
        // The detail fragment is added over main_container on the back stack, with this as its
        // close listener so favorites are reloaded when it closes.
        DFrag(item).also {
            it.setCloseListener(this)
        }.also {
            parentFragmentManager.beginTransaction().addToBackStack(null).add(R.id.main_container, it, "mod" ).commit()
        }
    }

    override fun onFavClicked(position: Int) {
        val existingFav = realm.where(Favorites::class.java)
                .equalTo("hash", dataList[position].hash)
                .findFirst()

        // Toggles the favorite: if a record exists, every record with that hash is deleted,
        // otherwise a new one is created.
        if (existingFav != null) {
            realm.executeTransaction { it.where(Favorites::class.java).equalTo("hash", existingFav.hash).findAll().deleteAllFromRealm() }
        } else {
            realm.executeTransaction {
                // The new id is the current maximum plus one, starting at 1 when the table is
                // empty; stored ids 1 and 4 give 5.
                val number = it.where(Favorites::class.java).max("id")
                val nextId = (number?.toLong() ?: 0L) + 1
                val favorite = realm.createObject(Favorites::class.java, nextId)
                favorite.hash = dataList[position].hash
            }
        }

        loadFavorites()
    }

    private fun loadFavorites() {
        // Opens Realm here if this runs before onCreate has assigned it.
        if (!::realm.isInitialized) realm = Realm.getDefaultInstance()
        favList = realm.where(Favorites::class.java).findAll()
        recyclerAdapter.setFavList(favList)
    }

    /**
     * Parses the whole asset and keeps only its list of entries.
     */
    private fun loadMods()= json.fromJson(AllUtils.getJsonDataFromAssets(), ModsDataModel::class.java).list

    override fun onFragmentClosed() {
        loadFavorites()
    }
}
