package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Persists a [Downloadable]'s content from [Downloadable.contentUrl] if it does not exist yet.
 * Completes empty if the content exists or persisting fails.
 *
 * @param viewModel the view model to borrow the assets observable from
 * @param downloadable the downloadable to precache the [Downloadable.contentUrl] for
 */
internal class PrecacheDownloadableFunction(
    private val viewModel: DownloadsViewModel,
    private val downloadable: Downloadable
) : Function<Boolean, MaybeSource<out String>> {

    @Throws(Throwable::class)
    override fun apply(exists: Boolean): MaybeSource<out String> {
        // Existing content completes empty instead of emitting, so later steps run only for newly
        // persisted assets.
        return if (exists) {
            Maybe.empty()
        } else {
            // Errors become an empty completion, so a failed download never signals an error
            // downstream.
            viewModel.assetsObservable
                .persistAsset(downloadable.contentUrl)
                .onErrorResumeWith(Maybe.empty())
        }
    }
}
