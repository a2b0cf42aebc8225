/*
 * Applies a device performance tier to the level select screen, lowering its effect and memory
 * flags on the UI thread while the weakly held activity is still reachable.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.management.DeviceTier
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LevelSelectEffectsConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val owner: LevelSelectActivity
) : Consumer<T> {

    override fun accept(it: T) {

        weakActivity.get()?.let { activity ->

            activity.runOnUiThread {

                when (it) {

                    // High and Mid leave both flags as they are, while Low and any other value set
                    // both to true.
                    DeviceTier.Tier.High -> {}
                    DeviceTier.Tier.Mid -> {}
                    DeviceTier.Tier.Low -> {

                        owner.lowEffects = true
                        owner.lowMemory = true

                    }
                    else -> {

                        owner.lowEffects = true
                        owner.lowMemory = true

                    }

                }

            }

        }

    }

}
