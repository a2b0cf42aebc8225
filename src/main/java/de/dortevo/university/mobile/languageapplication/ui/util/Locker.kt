/*
 * Runs an action while holding a monitor, by default one shared file-private lock.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

private val lock = Any()
fun runLocked(action: () -> Unit, locker: Any = lock) {
    synchronized(locker) {
        action()
    }
}
