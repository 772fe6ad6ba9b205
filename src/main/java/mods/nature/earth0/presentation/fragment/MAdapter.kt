/*
 * Shows the mod entries in a RecyclerView, each row with an image, a title, a text and a favorite
 * icon. The owner supplies the entries with setDataList and the stored favorites with setFavList.
 * Either call redraws every row. Each row's icon is chosen by matching its hash against favList.
 * Taps on the row or on the icon are passed to the listener with the row's position.
 */
package mods.nature.earth0.presentation.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import mods.nature.earth0.AllUtils
import mods.nature.earth0.App
import mods.nature.earth0.Favorites
import mods.nature.earth0.R

class MAdapter : RecyclerView.Adapter<MAdapter.ModsVH>() {

    /**
     * Rows come only from dataList; favList only decides each row's icon, so a favorite whose hash
     * matches no entry is never shown.
     */
    private var dataList: List<ModsItemModel> = emptyList()
    private var favList: List<Favorites> = emptyList()
    private var listener: OnClickListener? = null

    /**
     * Replaces the whole list and redraws every row, since no per-item change is computed.
     */
    fun setDataList(data: List<ModsItemModel>) {
        dataList = data
        notifyDataSetChanged()
    }

    fun setFavList(favorites: List<Favorites>) {
        favList = favorites
        notifyDataSetChanged()
    }

    /**
     * Until a listener is set, taps on rows and favorite icons do nothing.
     */
    fun setListener(listener: OnClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModsVH {
        val inflater = LayoutInflater.from(parent.context)
        return ModsVH(inflater, parent)
    }

    override fun onBindViewHolder(holder: ModsVH, position: Int) {
        holder.bind(dataList[position], position)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    inner class ModsVH(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_mod_layout, parent, false)) {

        /**
         * These views are nullable, so if the layout lacks an id, bind skips that part of the row.
         */
        private val img: AppCompatImageView? = itemView.findViewById(R.id.mod_image)
        private val modTitle: AppCompatTextView? = itemView.findViewById(R.id.mod_title)
        private val desc: AppCompatTextView? = itemView.findViewById(R.id.mod_text)
        private val favoriteButton: AppCompatImageView? = itemView.findViewById(R.id.favorite_button)

        fun bind(mod: ModsItemModel, position: Int) {
            img?.let {
                it.setImageBitmap(AllUtils.getImageFromAssets(mod.image))
            }
            modTitle?.let {
                it.text = mod.title
            }
            desc?.let {
                it.text = mod.text
            }
            favoriteButton?.let {
                // A row counts as a favorite if any stored favorite has the same hash; with
                // favList hashes [a, b], a mod with hash b gets ic_favorite_on.
                val isFav = favList.any { fav -> fav.hash == mod.hash }
                it.setImageDrawable(ContextCompat.getDrawable(App.instance.applicationContext,if (isFav) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off))
            }
            // Both handlers pass the position given to bind, so the owner must index the same list
            // it gave to setDataList.
            itemView.setOnClickListener {
                listener?.onItemSelected(position)
            }
            favoriteButton?.setOnClickListener {
                listener?.onFavClicked(position)
            }
        }
    }
}
