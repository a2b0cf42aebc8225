/*
 * Contract for slide view holders: bind content C, report an Answer of A, flag broken validation.
 */
package de.dortevo.university.consumerkit

import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

interface BaseViewHolder<C: BaseContent, A> {

    fun bindSlide();

    val content: C

    fun getAnswer(): Answer<A>;

    fun isContentValidationBroken(): Boolean

    /**
     * Default returns an empty listener, so holders need not override it.
     */
    fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {}
    }

}
