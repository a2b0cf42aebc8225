package de.dortevo.university.consumerkit.consumer

/*
    This interface allows to control the navigation visibility
 */

interface NavigationVisibilityListener {

    /**
     * True shows the navigation, and false hides it.
     */
    fun updateVisibility(isVisible: Boolean);

}
