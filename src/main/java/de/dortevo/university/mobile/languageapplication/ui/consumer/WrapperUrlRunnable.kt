/*
 * Logs the local path, hands it to the wrapper's JavaScript interface, and then loads the same
 * string in the web view. A non-String item throws before any of these steps run.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import de.dortevo.university.mobile.languageapplication.rafter.Rafter

class WrapperUrlRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity): Runnable {
    override fun run() {
        val url = item as String
        Rafter.ii(String.format("ConsumerKitWrapper local path %s", url))
        wrapper.javascriptInterface.setLocalConsumerKitWrapperUrl(url)
        wrapper.ui.web.loadUrl(url)
    }
}
