/*
 * Rebuilds all stored audio feedback and its assets. It clears storage, loads defaults and the
 * feedback of every content language, refreshes asset data for each referenced asset, and ensures
 * each asset's content is present. The stages run strictly one after another through flatMap. The
 * flattened feedback list is kept in an AtomicReference because the last stages emit assets and
 * paths instead. Any stage that errors ends the chain with that error.
 */
package de.dortevo.university.mobile.languageapplication.observable.audiofeedback;

import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class AudioFeedbackUpdaterObservable {

    private final AudioFeedbackObservable audioFeedbackObservable;
    private final LanguageObservable languageObservable;
    private final AssetsObservable assetsObservable;

    public AudioFeedbackUpdaterObservable(
            final AudioFeedbackObservable audioFeedbackObservable,
            final LanguageObservable languageObservable,
            final AssetsObservable assetsObservable) {
        this.audioFeedbackObservable = audioFeedbackObservable;
        this.languageObservable = languageObservable;
        this.assetsObservable = assetsObservable;
    }
    public AudioFeedbackUpdaterObservable() {
        this(
                Fi.get(AudioFeedbackObservable.class),
                Fi.get(LanguageObservable.class),
                Fi.get(AssetsObservable.class));
    }

    public Maybe<List<AudioFeedback>> updateAll() {
        // A local per call, written once by the flattening stage and read by the last stage.
        final AtomicReference<List<AudioFeedback>> atomic = new AtomicReference<>();
       // Storage is cleared before anything is fetched. The Boolean value is ignored, but an empty
       // completion here stops the whole update.
       return audioFeedbackObservable.deleteAll().flatMap(new Function<Boolean, MaybeSource<List<Language>>>() {
            @Override
            public MaybeSource<List<Language>> apply(final Boolean aBoolean) {
                /** fetches all content languages */
                return languageObservable.fetchAllContentLanguages();
            }
        }).flatMap(new Function<List<Language>, MaybeSource<List<List<AudioFeedback>>>>() {
            @Override
            public MaybeSource<List<List<AudioFeedback>>> apply(final List<Language> languages) {
                /** fetches the default AudioFeedbacks and those of every language */
                List<Maybe<List<AudioFeedback>>> allAudioFeedbacks = new ArrayList<>();

                // Defaults go first. Each language's fetchAll also requests the
                // language-independent slide entries again, so with 2 languages the slide entries
                // appear 3 times in the flattened list.
                allAudioFeedbacks.add(audioFeedbackObservable.fetchAllDefaults());
                for (Language language: languages) {
                    allAudioFeedbacks.add(audioFeedbackObservable.fetchAll(language.code));
                }
                // Languages are fetched one at a time, in the order they were returned.
                return Maybe
                        .concat(allAudioFeedbacks)
                        .toList()
                        .toMaybe();
            }
        }).flatMap(new Function<List<List<AudioFeedback>>, MaybeSource<List<AudioFeedback>>>() {
            @Override
            public MaybeSource<List<AudioFeedback>> apply(final List<List<AudioFeedback>> lists) {
                List<AudioFeedback> all = new ArrayList<>();
                for (List<AudioFeedback> list: lists) {
                    all.addAll(list);
                }
                atomic.set(all);
                return Maybe.just(all);
            }
        }).flatMap(new Function<List<AudioFeedback>, MaybeSource<List<Asset>>>() {
            @Override
            public MaybeSource<List<Asset>> apply(final List<AudioFeedback> audioFeedbacks) {
                List<Maybe<Asset>> assetRequests = new ArrayList<>();

                /** fetches and updates the asset data for all assetIds in audioFeedbacks from the API */
                for (AudioFeedback audioFeedback: audioFeedbacks) {
                    // One request is made per feedback entry, so a repeated assetId is requested
                    // repeatedly.
                    assetRequests.add(assetsObservable.updateAssetDataFromApi(audioFeedback.assetId));
                }
                return Maybe.concat(assetRequests).toList().toMaybe();
            }
        }).flatMap(new Function<List<Asset>, MaybeSource<List<String>>>() {
            @Override
            public MaybeSource<List<String>> apply(final List<Asset> assets) {

                /** ensures the content of all assets */
                List<Maybe<String>> pathRequests = new ArrayList<>();
                for (Asset asset: assets) {
                    // Content is ensured per contentUrl, and no later stage uses the returned
                    // strings.
                    pathRequests.add(assetsObservable.ensureAsset(asset.contentUrl));
                }
                return Maybe
                        .concat(pathRequests)
                        .toList()
                        .toMaybe();
            }
        }).flatMap(new Function<List<String>, MaybeSource<List<AudioFeedback>>>() {
            @Override
            public MaybeSource<List<AudioFeedback>> apply(final List<String> strings) {
                // Emits the flattened feedback list saved earlier rather than the paths.
                return Maybe.just(atomic.get());
            }
        });
    }

    /**
     * Goes only through the store-or-API fetch and does not refresh assets.
     */
    public Maybe<List<AudioFeedback>> updateByLanguage(final String language) {
        /** fetches all AudioFeedbacks of the given language */
        return audioFeedbackObservable.fetchAll(language);
    }
}
