/*
 * Models the partner organisations as a closed set of three types, each supplying a logo drawable
 * resource by default. `all` holds one default instance of each type.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma

import de.dortevo.university.mobile.languageapplication.R
import java.util.UUID

sealed class PartnerInformation() {

    /**
     * Set outside the data-class constructors, so it is left out of equals; two Unicef() values
     * compare equal despite different ids.
     */
    val id: String = UUID.randomUUID().toString()

    abstract val logoResId: Int

    companion object {

        val all = listOf<PartnerInformation>(
            Unicef(),
            UNHCR(),
            SOSChildrensVillages()
        )
    }

    data class Unicef(
        override val logoResId: Int = R.drawable.ic_unicef_foreverychild_65x65
    ) : PartnerInformation()

    data class UNHCR(override val logoResId: Int = R.drawable.ic_unhcr_logo_65x65) :
        PartnerInformation()

    data class SOSChildrensVillages(
        override val logoResId: Int = R.drawable.ic_sos_childrens_villages_65x65
    ) : PartnerInformation()

}
