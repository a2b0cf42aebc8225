/*
 * Helpers that pick a chat row's bubble colour, side and avatar image from its position and answer
 * state.
 */
package de.dortevo.university.consumerkit.slide.common.dialog

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.SimpleImage

/**
 * Returns a colour resource: green if answered correctly, yellow if answered wrongly, blue if
 * unanswered, and dark without a bubble answer.
 */
fun getChatBubbleBackground(hasBubbleAnswer: Boolean, hasUserAnswered: Boolean = false, isCorrectAnswer: Boolean = false): Int {
    return if(hasBubbleAnswer){
        if(hasUserAnswered){
            if(isCorrectAnswer)
                R.color.consumer_kit_green
            else
                R.color.consumer_kit_yellow
        }else
            R.color.consumer_kit_blue
    }else{
        R.color.consumer_kit_dark_color
    }
}

/**
 * Sides alternate by index parity: with firstSide RIGHT, index 0 is RIGHT and index 1 is LEFT.
 */
fun getChatItemSide(index: Int, firstSide: ChatSide): ChatSide{
    return if((index % 2 == 0 && firstSide == ChatSide.LEFT) || (index % 2 == 1 && firstSide == ChatSide.RIGHT))
        ChatSide.LEFT
    else
        ChatSide.RIGHT
}

/**
 * Left rows use startImage and right rows use endImage; without bubbles there is no image.
 */
fun getChatItemImage(hasChatBubbles: Boolean, side: ChatSide, startImage: SimpleImage?, endImage: SimpleImage?): SimpleImage?{
    return if(hasChatBubbles)
        if(side == ChatSide.LEFT)
            startImage
        else
            endImage
    else
        null
}
