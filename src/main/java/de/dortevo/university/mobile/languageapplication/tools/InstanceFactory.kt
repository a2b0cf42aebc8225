/*
 * Helpers that look up instances by class through Fi.get, either at once or lazily, holding the
 * context only weakly.
 */
package de.dortevo.university.mobile.languageapplication.tools

import android.content.Context

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext

import java.lang.ref.WeakReference

import org.jalvavo.instancefactory.Fi

/**
 * The lookup runs once; later reads return that same WeakReference.
 */
fun lazyWeakContext() =
    lazy { WeakReference<Context>(Fi.get(ApplicationContext::class.java)) }

/**
 * Each call makes a new lookup.
 */
fun contextInject() =
    WeakReference<Context>(Fi.get(ApplicationContext::class.java))

/**
 * Fetches the shared instance on first access, then reuses it.
 */
inline fun <reified T : Any> lazyInject(): Lazy<T> =
    lazy { Fi.get(T::class.java) }
