/*
 * Called when a fragment closes; MFrag uses it to reload favorites.
 */
package mods.nature.earth0.presentation.fragment

interface OnCloseFragmentListener {
    fun onFragmentClosed()
}
