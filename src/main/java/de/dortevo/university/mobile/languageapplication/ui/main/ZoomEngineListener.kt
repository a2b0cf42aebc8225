package de.dortevo.university.mobile.languageapplication.ui.main

import android.graphics.Matrix
import com.otaliastudios.zoom.ZoomEngine

class ZoomEngineListener (
    private val mainActivity: MainActivity
) : ZoomEngine.Listener {
    /**
     * Called when a gesture DOES NOT perform scroll, position or zoom corrections.
     *
     * @param engine the component engine
     */
    override fun onIdle(engine: ZoomEngine) {
        // The idle flag is set first, so the autofocus trigger sees the engine as idle.
        mainActivity.isZoomIdle = true
        mainActivity.triggerAutofocusZoomLayout()
    }

    /**
     * Called to draw a matrix on the UI and e.g. scale and transform all the touch points accordingly.
     *
     * @param engine the component engine
     * @param matrix the matrix values
     */
    override fun onUpdate(engine: ZoomEngine, matrix: Matrix) {
        // Any pan or zoom update clears the idle flag and closes the open chapter tooltip.
        mainActivity.isZoomIdle = false
        mainActivity.chapterTooltip.close()
    }
}
