/*
 * Reports a slide load error to the owner's view model, but only while the owner shows online
 * content.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

class OnlineSlideErrorRunnable(private val value: Any, private val owner: ConsumerKitWrapperActivity) : Runnable {
    override fun run() {
        value as Long

        if(owner.onlineContent) {
            owner.viewModel.javascriptSlideLoadError()
        }

    }

}
