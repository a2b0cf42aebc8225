/*
 * Closed set of close outcomes: finish handing back result arguments, redirect to a given activity
 * with arguments, or just finish; argument maps default to empty.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation

import androidx.appcompat.app.AppCompatActivity
import java.io.Serializable

sealed class NavigationResult {
    data class FinishWithResult(val args: HashMap<String, Serializable> = hashMapOf()) : NavigationResult()

    data class CleanRedirect<T : AppCompatActivity>(val destination: Class<T>, val args: HashMap<String, Serializable> = hashMapOf()) : NavigationResult()

    object JustFinish : NavigationResult()
}
