/*
 * Formats a LocalIpAddress for display by returning its ipAddress value unchanged, as a plain
 * function object.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress

object IpAddressFormatter : (LocalIpAddress) -> CharSequence {
    override fun invoke(address: LocalIpAddress): CharSequence {
        return address.ipAddress
    }
}
