/*
 * Shows the shimmering loading skeleton on the chapter activity and starts its animation.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.view.View

import io.supercharge.shimmerlayout.ShimmerLayout

class ChapterLoadingSkeletonRunnable(
    private val value: Any,
    private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {

        // Only "loading" is handled; any other string leaves the skeleton as it is.
        when (value as String) {

            "loading" -> {

                // The skeleton view is inflated once and cached on the activity; later "loading"
                // values reuse it and just make it visible again.
                if (chapterActivity.skeletonView == null) {
                    chapterActivity.skeletonView = chapterActivity.ui.loadingViewSkeleton.inflate() as ShimmerLayout
                } else {
                    chapterActivity.skeletonView?.visibility = View.VISIBLE
                }

                // The view is read again after the assignment, so the animation starts on both the
                // first and later paths.
                if (chapterActivity.skeletonView != null) {
                    chapterActivity.skeletonView?.startShimmerAnimation()
                }
            }
        }
    }
}
