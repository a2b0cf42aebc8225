/*
 * Casts the item to TabletTitleData and passes it to the wrapper's setTabletTitle on the UI
 * thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

class TabletTitleRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity):
    Runnable {
    override fun run() {
        wrapper.setTabletTitle(item as TabletTitleData)
    }
}
