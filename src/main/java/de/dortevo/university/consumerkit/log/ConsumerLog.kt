/*
 * A global logger turns error messages and error codes into typed RuntimeExceptions and passes
 * them, along with info messages carrying a filtered stack trace, to callbacks the host registers.
 * Nothing is thrown here: e builds an exception and hands it to the exception listener, and when
 * no listener is set the call has no effect. attachSlideShowInfo sets a suffix that is appended to
 * every later error message until it is called again. release clears both listeners but keeps that
 * suffix. Since this is one shared object, every caller in the process shares the same listeners
 * and suffix.
 */
package de.dortevo.university.consumerkit.log

import de.dortevo.university.consumerkit.log.exceptions.AudioException
import de.dortevo.university.consumerkit.log.exceptions.DefaultConsumerException
import de.dortevo.university.consumerkit.log.exceptions.DragDropException
import de.dortevo.university.consumerkit.log.exceptions.MediaCodecException
import de.dortevo.university.consumerkit.log.exceptions.NavigationException
import de.dortevo.university.consumerkit.log.exceptions.ScoreException
import de.dortevo.university.consumerkit.log.exceptions.SlideDataNotValidException
import de.dortevo.university.consumerkit.log.exceptions.TimerException
import de.dortevo.university.consumerkit.log.exceptions.VideoException
import de.dortevo.university.consumerkit.log.exceptions.ViewException

object ConsumerLog {

    internal const val DEFAULT_ERROR = "DEFAULT_ERROR"
    internal const val SCORE_ERROR = "SCORE_ERROR"
    internal const val NAVIGATION_ERROR = "NAVIGATION_ERROR"
    internal const val TIMER_ERROR = "TIMER_ERROR"
    internal const val VIEW_ERROR = "VIEW_ERROR"
    internal const val DRAG_DROP = "DRAG_DROP"
    internal const val SLIDE_DATA_NOT_VALID = "SLIDE_DATA_NOT_VALID"
    internal const val AUDIO_ERROR = "AUDIO_ERROR"
    internal const val MEDIA_CODEC_ERROR = "MEDIA_CODEC_ERROR"
    internal const val VIDEO_ERROR = "VIDEO_ERROR"

    /**
     * Default suffix until attachSlideShowInfo is called; release does not reset it, so the last
     * attached ids stay in later messages.
     */
    private var slideShowInfo = "\n(slide show data not set)"

    private var exceptionListener: ((RuntimeException) -> Unit)? = null
    private var infoListener: ((String) -> Unit)? = null

    /**
     * Example: ids 5 and 9 give a block with "slideshowId: 5" and "contentUnitId: 9" between star
     * lines. The leading newline puts the block on its own line after the message.
     */
    fun attachSlideShowInfo(slideshowId: Long, contentUnitId: Long) {
        slideShowInfo = "\n" +
                "*****************\n" +
                "slideshowId: ${slideshowId}\n" +
                "contentUnitId: ${contentUnitId}\n" +
                "*****************\n"
    }

    /**
     * After this, e and i do nothing until new listeners are set.
     */
    fun release() {
        exceptionListener = null
        infoListener = null
    }

    /**
     * Listener for exceptions.
     * Note: set to null after usage.
     */
    fun setExceptionListener(listener: ((RuntimeException) -> Unit)?) {
        this.exceptionListener = listener
    }

    /**
     * Listener for info messages.
     * Note: set to null after usage.
     */
    fun setInfoListener(infoListener: ((String) -> Unit)?) {
        this.infoListener = infoListener
    }

    /**
     * The code selects the exception subclass, and unknown codes fall back to
     * DefaultConsumerException, just like DEFAULT_ERROR. Example: e("x", TIMER_ERROR) builds a
     * TimerException whose message is "x" followed by the current slide show info.
     */
    fun e(msg: String, code: String = DEFAULT_ERROR) {
        val msgWithInfo = "$msg$slideShowInfo"
        val exception: RuntimeException = when (code) {
            DEFAULT_ERROR -> defaultConsumerException(msgWithInfo)
            SLIDE_DATA_NOT_VALID -> slideDataNotValidException(msgWithInfo)
            DRAG_DROP -> dragDropException(msgWithInfo)
            NAVIGATION_ERROR -> navigationException(msgWithInfo)
            TIMER_ERROR -> timerException(msgWithInfo)
            SCORE_ERROR -> scoreException(msgWithInfo)
            VIEW_ERROR -> viewException(msgWithInfo)
            AUDIO_ERROR -> audioException(msgWithInfo)
            MEDIA_CODEC_ERROR -> mediaCodecException(msgWithInfo)
            VIDEO_ERROR -> videoException(msgWithInfo)
            else -> defaultConsumerException(msgWithInfo)
        }
        // The exception is only handed to the listener, never thrown, so control always returns to
        // the caller.
        exceptionListener?.invoke(exception)
    }

    /**
     * If no stack frame matches the filter, the message ends with "Trace: " and nothing after it.
     */
    fun i(message: String) {
        infoListener?.invoke("$message \nTrace: ${getStackTrace()}")
    }

    /**
     * Keeps only frames whose text contains "dortevo" and drops this object's own frames, so the
     * trace starts at the caller. It returns an empty string if no frame matches.
     */
    private fun getStackTrace(): String {

        // Frames are checked by their printed form, which includes class and method names, and are
        // joined one per line.
        return Thread.currentThread().stackTrace.filter {
            it.toString().contains("dortevo") && !it.toString().contains("ConsumerLog")
        }.joinToString(separator = "\n")

    }

    /**
     * Each of these helpers only calls the matching constructor with the full message; e chooses
     * among them by code.
     */
    private fun defaultConsumerException(reason: String): DefaultConsumerException {
        return DefaultConsumerException(reason)
    }

    private fun scoreException(reason: String): ScoreException {
        return ScoreException(reason)
    }

    private fun navigationException(reason: String): NavigationException {
        return NavigationException(reason)
    }

    private fun timerException(reason: String): TimerException {
        return TimerException(reason)
    }

    private fun viewException(reason: String): ViewException {
        return ViewException(reason)
    }

    private fun dragDropException(reason: String): DragDropException {
        return DragDropException(reason)
    }

    private fun slideDataNotValidException(reason: String): SlideDataNotValidException {
        return SlideDataNotValidException(reason)
    }

    private fun audioException(reason: String): AudioException {
        return AudioException(reason)
    }

    private fun mediaCodecException(reason: String): MediaCodecException {
        return MediaCodecException(reason)
    }

    private fun videoException(reason: String): VideoException {
        return VideoException(reason)
    }
}
