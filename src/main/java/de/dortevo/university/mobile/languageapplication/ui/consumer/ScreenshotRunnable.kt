/*
 * Shares the item string's last slash-separated segment through the wrapper, e.g. "a/b/shot.png"
 * gives "shot.png".
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

class ScreenshotRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity):
    Runnable {
    override fun run() {
        (item as String).split("/").last().run {
            wrapper.shareScreenshot(this)
        }
    }
}
