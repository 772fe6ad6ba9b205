/*
 * One mod entry from the JSON asset: hash links it to favorites, and image is passed to
 * AllUtils.getImageFromAssets.
 */
package mods.nature.earth0.presentation.fragment

import com.google.gson.annotations.SerializedName

data class ModsItemModel(
        @SerializedName("685y89k_g5") val hash: String,
        @SerializedName("685y89kt3") val title: String,
        @SerializedName("685y89kd4") val text: String,
        @SerializedName("685y89ki1") val image: String,
        @SerializedName("685y89kf2") val file: String
) : java.io.Serializable
