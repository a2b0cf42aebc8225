/*
 * Turns a LocalIpAddress into its ipAddress text, as a function object that takes a LocalIpAddress
 * and returns a CharSequence.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress

internal object IpAddressText : (LocalIpAddress) -> CharSequence {

    override fun invoke(
        item: LocalIpAddress
    ): CharSequence = item.ipAddress
}
