package de.dortevo.university.consumerkit.output

/**
 * Receives the output when the slideshow ends and returns the score the finish slide shows, or
 * null to show no finish slide.
 */
interface OnSlideshowFinishListener {
    fun onFinish(outputData: OutputData): SlideshowScoreResult?
}
