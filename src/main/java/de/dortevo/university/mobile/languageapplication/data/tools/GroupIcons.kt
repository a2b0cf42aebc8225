/*
 * Maps each group icon name to a drawable resource id held in value, and Gson reads and writes
 * each entry under its own name through the annotations. getIcon turns a stored name back into an
 * entry and falls back to a default when the name is missing or unknown.
 */
package de.dortevo.university.mobile.languageapplication.data.tools

import com.google.gson.annotations.SerializedName
import de.dortevo.university.mobile.languageapplication.R

enum class GroupIcons(val value: Int) {
    @SerializedName("IC_GROUP_CORAL") IC_GROUP_CORAL(R.drawable.ic_group_coral),
    @SerializedName("IC_GROUP_FIN") IC_GROUP_FIN(R.drawable.ic_group_fin),
    @SerializedName("IC_GROUP_FISH") IC_GROUP_FISH(R.drawable.ic_group_fish),
    @SerializedName("IC_GROUP_PLANT") IC_GROUP_PLANT(R.drawable.ic_group_plant),
    @SerializedName("IC_GROUP_SHARK") IC_GROUP_SHARK(R.drawable.ic_group_shark),
    @SerializedName("IC_GROUP_SHELL") IC_GROUP_SHELL(R.drawable.ic_group_shell),
    @SerializedName("IC_GROUP_SHELL_1") IC_GROUP_SHELL_1(R.drawable.ic_group_shell_1),
    @SerializedName("IC_GROUP_TAIL") IC_GROUP_TAIL(R.drawable.ic_group_tail),
    @SerializedName("IC_GROUP_TURTLE") IC_GROUP_TURTLE(R.drawable.ic_group_turtle),
    @SerializedName("IC_GROUP_WAVE") IC_GROUP_WAVE(R.drawable.ic_group_wave);

    companion object {
        /**
         * Compares value with each entry's name, case-sensitively: "IC_GROUP_WAVE" gives
         * IC_GROUP_WAVE, while "ic_group_wave", an empty string or null all give IC_GROUP_FIN.
         */
        fun getIcon(value: String?): GroupIcons {
            return entries
                .find { it.name == value }
                ?: IC_GROUP_FIN
        }
    }
}
