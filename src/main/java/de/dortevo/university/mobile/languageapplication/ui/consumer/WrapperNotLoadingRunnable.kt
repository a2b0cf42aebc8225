/*
 * When the emitted Boolean is false, shows the owner's wrapper-not-loading popup and then pushes
 * "error" into the view model's state subject; true does nothing.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

class WrapperNotLoadingRunnable (private val value: Any,
                                                 private val owner: ConsumerKitWrapperActivity) : Runnable {
    override fun run() {
        if(!(value as Boolean)) {
            owner.showWrapperNotLoadingPopup()
            owner.viewModel.state.onNext("error")
        }
    }

}
