/*
 * Consumer that calls repeat on the plugin for every Boolean it receives, whether true or false.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.spot.httpserver.plugins.LatestDistinctClientEventKeeperPlugin
import io.reactivex.rxjava3.functions.Consumer

internal class RefreshDataRepeat(
        private val plugin: LatestDistinctClientEventKeeperPlugin
) : Consumer<Boolean> {
    override fun accept(it: Boolean) {
        this.plugin.repeat()
    }
}
