/*
 * Row callbacks from MAdapter, each carrying the tapped entry's position.
 */
package mods.nature.earth0.presentation.fragment

interface OnClickListener {
    fun onItemSelected(position: Int)
    fun onFavClicked(position: Int)
}
