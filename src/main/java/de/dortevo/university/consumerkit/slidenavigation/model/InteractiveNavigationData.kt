/*
 * Navigation data for interactive slides: the selected index, whether the answer slide is shown,
 * whether a repeat button exists, and a SlideDebugData value.
 */
package de.dortevo.university.consumerkit.slidenavigation.model

import de.dortevo.university.consumerkit.slide.common.SlideDebugData

class InteractiveNavigationData(
    override val selectedIndex: Int,
    val isShowAnswerSlide: Boolean,
    val hasRepeatButton: Boolean,
    val slideDebugData: SlideDebugData
) : NavigationData
