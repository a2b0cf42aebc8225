/*
 * Maps a state string to one wrapper action: finish with a result, redirect, clean redirect, or
 * close.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

class WrapperStateRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity):
    Runnable {
    override fun run() {
        // Both "complete" and "justFinish" call close. Any string not listed does nothing, and a
        // non-String item throws.
        when(item as String) {
            "finishWithResult" -> {
                wrapper.finishWithResult()
            }
            "redirect" -> {
                wrapper.redirect()
            }
            "complete" -> {
                wrapper.close()
            }
            "justFinish" -> {
                wrapper.close()
            }
            "cleanRedirect" -> {
                wrapper.cleanRedirect()
            }
        }
    }
}
