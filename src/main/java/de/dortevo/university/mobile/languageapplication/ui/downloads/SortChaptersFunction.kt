package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Sort chapters and pass them on.
 *
 * @param viewModel the viewmodel that sorts the chapters
 */
internal class SortChaptersFunction(
    private val viewModel: DownloadsViewModel
) : Function<List<Chapter>, MaybeSource<out List<Chapter>>> {

    override fun apply(_chapters: List<Chapter>): MaybeSource<out List<Chapter>> {
        viewModel.sortChapters(_chapters as MutableList<Chapter>)
        // The list passed on is the same instance given to sortChapters. No new list is created
        // here.
        return Maybe.just(_chapters)
    }
}
