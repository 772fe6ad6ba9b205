/*
 * Root of the mods JSON asset as read by Gson: four string header fields plus the list of mod
 * entries shown on screen.
 */
package mods.nature.earth0.presentation.fragment

import com.google.gson.annotations.SerializedName

data class ModsDataModel(
        @SerializedName("685y89k_efu") val efu: String,
        @SerializedName("685y89k_bwq") val bwq: String,
        @SerializedName("685y89k_6") val aaa: String,
        @SerializedName("685y89k_27l") val bbb: String,
        @SerializedName("685y89k_list") val list: List<ModsItemModel>
)
