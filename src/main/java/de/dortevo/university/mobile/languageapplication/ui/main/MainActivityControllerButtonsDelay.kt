/*
 * Exposes one RxJava function that takes any Flowable and returns it with each item shifted 20
 * seconds later.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher

object MainActivityControllerButtonsDelay : Function<Flowable<Any>, Publisher<*>> {

    override fun apply(it: Flowable<Any>): Publisher<*> = it.delay(20, TimeUnit.SECONDS)
}
