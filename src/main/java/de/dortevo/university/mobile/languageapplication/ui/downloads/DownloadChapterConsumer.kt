package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume the download of a chapter.
 * This consumer does nothing.
 */
internal object DownloadChapterConsumer : Consumer<Chapter> {

    /**
     * Only the subscription matters here; the emitted chapter is not used.
     */
    @Throws(Throwable::class)
    override fun accept(it: Chapter) {
        // nothing to do
    }
}
