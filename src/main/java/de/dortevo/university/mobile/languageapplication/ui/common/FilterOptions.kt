package de.dortevo.university.mobile.languageapplication.ui.common

/**
 * A class which contains all the possible options for the filter
 */

sealed class FilterOptions {
    /**
     * Sealed, so a when over these six objects needs no else branch.
     */
    data object WEEKLY : FilterOptions()
    data object MONTHLY : FilterOptions()
    data object QUARTERLY : FilterOptions()
    data object BELOW1 : FilterOptions()
    data object BELOW2 : FilterOptions()
    data object BELOW3 : FilterOptions()
}
