/*
 * Restores focus on the level select screen for an emitted level id, selecting the matching button
 * or falling back to the first button.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LevelSelectLevelConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val owner: LevelSelectActivity
) : Consumer<T> {

    override fun accept(it: T) {

        weakActivity.get()?.let { activity ->

            activity.runOnUiThread {

                val level = it as Long

                // Compares the id with each button's Long tag; the last match wins, and tags that
                // are not Long never match.
                owner.mapLevelButtons.findLast { button -> level == button.first.tag as? Long }?.let { btn ->

                    btn.first.let { target ->

                        owner.setSelectedLevel(target)
                        owner.focusToView(target)

                    }

                } ?: owner.focusToView(owner.ui.button1)

            }

        }

    }

}
