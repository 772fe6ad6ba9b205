/*
 * Lists only the mods whose hash appears in the Realm Favorites table. onViewCreated parses the
 * full mod list from the assets JSON, and loadFavList narrows it to favorites and gives the
 * adapter both the mods and the favorite records. Tapping an item opens DFrag on top with this
 * fragment as its close listener, so closing the detail reloads the list. Tapping the favorite
 * icon toggles the stored record and reloads. The Realm instance lives from onCreate to onDestroy.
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

class FavFrag : Fragment(R.layout.fragment_favorites), OnClickListener, OnCloseFragmentListener {

    private lateinit var modsAdapter: MAdapter
    private val json = Gson()
    /**
     * After loadFavList this holds only the shown mods, so the adapter's positions index straight
     * into it.
     */
    private lateinit var dataList: List<ModsItemModel>
    private lateinit var recyclerView: RecyclerView

    private var favList = listOf<Favorites>()
    private lateinit var realm: Realm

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

        dataList = json.fromJson(AllUtils.getJsonDataFromAssets(), ModsDataModel::class.java).list

        modsAdapter = MAdapter()
        modsAdapter.setListener(this)
        recyclerView = view.findViewById(R.id.recyclerView)


        recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = modsAdapter
            setHasFixedSize(true)
        }

        loadFavList()

    }

    override fun onItemSelected(position: Int) {
        val model = dataList[position]
        val frag = DFrag(model)
        frag.setCloseListener(this)

        // Added rather than replaced, and put on the back stack as "mod", so this list stays
        // underneath the detail screen.
        parentFragmentManager.beginTransaction().addToBackStack("mod").add(R.id.main_container, frag).commit()
    }

    override fun onFavClicked(position: Int) {

        val favorites = realm.where(Favorites::class.java).equalTo("hash", dataList[position].hash).findFirst()

        if(favorites != null){
            realm.executeTransaction { transaction ->
                transaction.where(Favorites::class.java).equalTo("hash", favorites.hash).findAll().deleteAllFromRealm() }
        }else {
            realm.executeTransaction { transaction ->

                val number = transaction.where(Favorites::class.java).max("id")
                // The next id is one above the current maximum, or 1 if the table is empty.
                var nextValue: Long = if (number != null) number.toLong() + 1 else 1

                val realmObject = realm.createObject(Favorites::class.java, nextValue)
                realmObject.hash = dataList[position].hash
            }
        }
        loadFavList()
    }

    private fun loadFavList(){
        favList = realm.where(Favorites::class.java).findAll()
        // Filters the current list, not a fresh parse, so a mod that has been unfavorited stays
        // out until onViewCreated parses the JSON again.
        dataList = dataList.filter { mod ->
            favList.any { fv -> fv.hash == mod.hash }
        }
        modsAdapter.setDataList(dataList)
        modsAdapter.setFavList(favList)
    }

    override fun onFragmentClosed() {
        // Called by DFrag's back arrow, which picks up any favorite change made on the detail
        // screen.
        loadFavList()
    }
}
