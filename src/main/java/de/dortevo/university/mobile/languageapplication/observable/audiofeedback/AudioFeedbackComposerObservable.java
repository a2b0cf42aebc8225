/*
 * Builds the list of playable audio feedback for one language by chaining four stages: default
 * feedback, the language's feedback, asset metadata for every assetId in both, and a local file
 * for every asset's content URL. Each stage parks its result in an AtomicReference so the final
 * stage can join them. The final stage matches each feedback to its asset by id and to a local
 * file by URL. It keeps only feedback that resolved to a file. Any stage that errors or completes
 * empty ends the whole Maybe the same way.
 */
package de.dortevo.university.mobile.languageapplication.observable.audiofeedback;

import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalAsset;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class AudioFeedbackComposerObservable {

    private final AudioFeedbackObservable audioFeedbackObservable;
    private final AssetsObservable assetsObservable;

    public AudioFeedbackComposerObservable(
            final AudioFeedbackObservable audioFeedbackObservable,
            final AssetsObservable assetsObservable) {
        this.audioFeedbackObservable = audioFeedbackObservable;
        this.assetsObservable = assetsObservable;
    }
    public AudioFeedbackComposerObservable() {
        this(
                Fi.get(AudioFeedbackObservable.class),
                Fi.get(AssetsObservable.class));
    }

    public Maybe<List<AudioFeedbackNormalized>> fetch(final String language) {
        // The references are locals, so each fetch call has its own state. Each one is written
        // once by its stage before the next stage starts, because flatMap only subscribes
        // downstream after the upstream item arrives.
        final AtomicReference<List<AudioFeedback>> atomicAudioFeedbacksDefault = new AtomicReference<>();
        final AtomicReference<List<AudioFeedback>> atomicAudioFeedbacksSpecified = new AtomicReference<>();
        final AtomicReference<List<Asset>> atomicAssets = new AtomicReference<>();
        final AtomicReference<List<LocalAsset>> atomicLocalAssets = new AtomicReference<>();

        return audioFeedbackObservable.fetchAllDefaults().flatMap(new Function<List<AudioFeedback>, MaybeSource<List<AudioFeedback>>>() {
            @Override
            public MaybeSource<List<AudioFeedback>> apply(final List<AudioFeedback> audioFeedbacks) {
                atomicAudioFeedbacksDefault.set(audioFeedbacks);

                // The defaults are stored first because the next stage needs both lists but
                // receives only the language list.
                return audioFeedbackObservable.fetchAll(language);
            }
        }).flatMap(new Function<List<AudioFeedback>, MaybeSource<List<Asset>>>() {
            @Override
            public MaybeSource<List<Asset>> apply(final List<AudioFeedback> audioFeedbacks) {
                /** store for later use */
                atomicAudioFeedbacksSpecified.set(audioFeedbacks);

                /** fetches assetData for all assetIds in the default and the language audioFeedbacks */
                List<Maybe<Asset>> assetRequests = new ArrayList<>();

                // Requests are queued defaults first, then language feedback, and Maybe.concat
                // subscribes them one at a time in that order.
                List<AudioFeedback> audioFeedbackCombine = atomicAudioFeedbacksDefault.get();
                for (AudioFeedback audioFeedback: audioFeedbackCombine) {
                    assetRequests.add(assetsObservable.fetchAssetData(audioFeedback.assetId));
                }
                for (AudioFeedback audioFeedback: audioFeedbacks) {
                    assetRequests.add(assetsObservable.fetchAssetData(audioFeedback.assetId));
                }
                // An asset whose request completes empty is missing from the list, so the list can
                // be shorter than the feedback count. This is why the final stage matches by id
                // rather than by position.
                return Maybe.concat(assetRequests).toList().toMaybe();
            }
        }).flatMap(new Function<List<Asset>, MaybeSource<List<LocalAsset>>>() {
            @Override
            public MaybeSource<List<LocalAsset>> apply(final List<Asset> assets) {
                /** store for later use */
                atomicAssets.set(assets);

                /** fetches localAssets for all previously fetched assets */
                List<Maybe<LocalAsset>> localAssetRequests = new ArrayList<>();
                // One request is made per asset, keyed by content URL, so duplicate assets produce
                // duplicate requests.
                for (Asset asset: assets) {
                    localAssetRequests.add(assetsObservable.ensureLocalAsset(asset.contentUrl));
                }
                return Maybe.concat(localAssetRequests).toList().toMaybe();
            }
        }).flatMap(new Function<List<LocalAsset>, MaybeSource<List<AudioFeedbackNormalized>>>() {
            @Override
            public MaybeSource<List<AudioFeedbackNormalized>> apply(final List<LocalAsset> localAssets) {

                atomicLocalAssets.set(localAssets);

                /** return a list of AudioFeedback structure with all necessary data that are needed in terms of playing audio feedback */

                List<AudioFeedbackNormalized> audioFeedbackNormalizeds = new ArrayList<>();
                // Rebuilds the combined feedback list in the same defaults-then-language order
                // used to request the assets.
                List<AudioFeedback> audioFeedbacks = new ArrayList<>();
                audioFeedbacks.addAll(atomicAudioFeedbacksDefault.get());
                audioFeedbacks.addAll(atomicAudioFeedbacksSpecified.get());
                List<Asset> assets = atomicAssets.get();
                for (AudioFeedback audioFeedback: audioFeedbacks) {
                    Asset asset = null;
                    // Linear search where the first asset whose id equals the feedback's assetId
                    // wins. With n feedback and m assets this costs up to n·m comparisons.
                    for (Asset assetsIterator: assets) {
                        if (audioFeedback.assetId == assetsIterator.id) {
                            asset = assetsIterator;
                            break;
                        }
                    }
                    File localAssetUrl = null;
                    if (asset != null) {
                        // The local file is found by exact string equality of its url against the
                        // asset's contentUrl, and the first match wins.
                        for (LocalAsset localAsset : localAssets) {
                            if (localAsset.url.equals(asset.contentUrl)) {
                                localAssetUrl = localAsset.file;
                                break;
                            }
                        }
                    }

                    // Feedback without a matching asset or local file is dropped, so 5 feedback
                    // with one unresolved asset yields 4 entries. The asset is non-null here
                    // because localAssetUrl is only set when an asset was found.
                    if (localAssetUrl != null) {
                        audioFeedbackNormalizeds.add(new AudioFeedbackNormalized(audioFeedback.assetId, audioFeedback.scoreType, audioFeedback.language, asset.title, localAssetUrl, audioFeedback.audioFeedbackType));
                    }
                }
                // An empty list still emits as a success.
                return Maybe.just(audioFeedbackNormalizeds);
            }
        });
    }
}
