/*
 * Supplies a TemporaryDataKeeperManager whenever the object is called as a function, obtaining it
 * from the Fi instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager

import org.jalvavo.instancefactory.Fi

object TemporaryDataKeeperManagerProvider : () -> TemporaryDataKeeperManager {

    override operator fun invoke(): TemporaryDataKeeperManager {
        return Fi.get(TemporaryDataKeeperManager::class.java)
    }
}
