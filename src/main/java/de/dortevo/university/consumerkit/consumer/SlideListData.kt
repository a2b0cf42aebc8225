package de.dortevo.university.consumerkit.consumer

import de.dortevo.university.consumerkit.BaseContent

/*
    This list object represents the original slide list in to which slides to be repeated
    are added in the repeat list.
    The slide list attribute is immutable and can only be read.
    The repeat list can be modified and read.
    The merged size of both lists is used for normal nav behaviour.
    The true size of the original list can be used to ignore the repeat list when this
    is unwanted.

 */
class SlideListData(
    private val slideList: List<BaseContent>,
) {
    private val slideRepeatList: MutableList<BaseContent> = mutableListOf()

    /**
     * Indices below trueSize read the original list, and higher ones read the repeat list. With 5
     * slides, index 6 gives repeat entry 1. Indices at or beyond mergedListSize throw.
     */
    fun getSlideForIndex(index: Int): BaseContent {
        return if (index < slideList.size) {
            slideList[index]
        } else {
            slideRepeatList[index - slideList.size]
        }
    }

    fun mergedListSize(): Int {
        return slideList.size + slideRepeatList.size
    }

    fun trueSize(): Int {
        return slideList.size
    }

    /**
     * This is -1 when both lists are empty.
     */
    fun mergedListLastIndex(): Int {
        return mergedListSize() - 1
    }

    fun clearRepeatList() {
        slideRepeatList.clear()
    }

    /**
     * Removes the repeats of the given slide id that come after the current position.
     * Repeat entries up to and including the current position are kept.
     */
    fun removeRepeatsFromPosition(
        idToRemove: Long,
        currentPosition: Int,
    ) {
        // At the last index nothing follows, so there is nothing to remove.
        if (currentPosition == mergedListLastIndex() || slideRepeatList.isEmpty()) {
            // last slide visited or repeat slide list is empty
            return
        }
        // Position inside the repeat list. A negative value means the current slide is still in
        // the original list.
        var repeatIndex = currentPosition - slideList.size

        // Every repeat lies after the current position, so all matches are removed.
        if (repeatIndex < 0) {
            // current position is still within the original slide list
            val temp = slideRepeatList.filter { it.slideId != idToRemove }.toMutableList()
            slideRepeatList.clear()
            slideRepeatList.addAll(temp)
            return
        }

        // The pre-increment keeps the current entry. With 5 slides and position 6, entries 0 and 1
        // are kept and filtering starts at 2. The ArrayList copy is needed because subList is a
        // view onto the list that is cleared below.
        val firstPart = ArrayList(slideRepeatList.subList(0, ++repeatIndex))
        val secondPart = slideRepeatList.subList(repeatIndex, slideRepeatList.size)
        // This filter copies out of the live subList view, so it must run before the clear.
        val secondPartFiltered = secondPart.filter { it.slideId != idToRemove }
        slideRepeatList.clear()
        slideRepeatList.addAll(firstPart)
        slideRepeatList.addAll(secondPartFiltered)
    }

    fun isIdInRepeatList(id: Long): Boolean {
        val element = slideRepeatList.find { it.slideId == id }
        return element != null
    }

    fun findIdInList(id: Long): BaseContent? {
        // Only the original list is searched, never the repeats.
        return slideList.find { it.slideId == id }
    }

    fun addSlideToRepeatList(slideContentToRepeat: BaseContent) {
        slideRepeatList.add(slideContentToRepeat)
    }
}
