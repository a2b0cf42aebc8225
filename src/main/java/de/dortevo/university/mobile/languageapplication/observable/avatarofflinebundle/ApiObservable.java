/*
 * Loads avatar offline bundle data from two sources: a remote fetch through the rao, run lazily on
 * the io scheduler, and four readers that pull a text asset from AssetsObservable. Each asset
 * reader runs the same chain: fetch the text, build a JSONObject, and hand it to a type-specific
 * parser that yields a list. The steps are linked with flatMap, so an empty asset result skips
 * parsing and completes empty, while a JSON or parser exception ends the chain with onError. No
 * method does any work until the returned Maybe is subscribed, and every subscription repeats the
 * fetch and parse.
 */
package de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle;

import de.dortevo.university.mobile.languageapplication.api.map.AvatarOfflineBundleBodyItemParser;
import de.dortevo.university.mobile.languageapplication.api.map.AvatarOfflineBundleBodyParser;
import de.dortevo.university.mobile.languageapplication.api.map.AvatarOfflineBundleItemParser;
import de.dortevo.university.mobile.languageapplication.api.map.AvatarOfflineBundleSlotParser;
import de.dortevo.university.mobile.languageapplication.api.rao.AvatarOfflineBundleRao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodyItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

/**
 * API Avatar Offline Bundle Observable
 */
public class ApiObservable {
    /**
     * Source of the remote bundle, used only by fetchAvatarOfflineBundle.
     */
    private final AvatarOfflineBundleRao avatarOfflineBundleRao;
    /**
     * Source of the raw text read by the slot, item, body and body item readers.
     */
    private final AssetsObservable assetsObservable;

    /**
     * Avatar Offline Bundle API Observable Constructor
     *
     * @param avatarOfflineBundleRao
     *         avatar offline bundle rao
     * @param assetsObservable
     *         assets observable
     */
    public ApiObservable(final AvatarOfflineBundleRao avatarOfflineBundleRao,
    final AssetsObservable assetsObservable) {
        this.avatarOfflineBundleRao = avatarOfflineBundleRao;
        this.assetsObservable = assetsObservable;
    }

    /**
     * Avatar Offline Bundle API Observable Constructor
     */
    public ApiObservable() {
        // Delegates to the first constructor with both dependencies taken from Fi.get.
        this(
                Fi.get(AvatarOfflineBundleRao.class),
                Fi.get(AssetsObservable.class)
        );
    }

    /**
     * Fetch avatar offline bundle
     *
     * @param apiEndpointAvatarOfflineBundle
     *         avatar offline bundle api endpoint
     * @param user
     *         user
     * @return maybe avatar offline bundle
     */
    public Maybe<AvatarOfflineBundle> fetchAvatarOfflineBundle(final String apiEndpointAvatarOfflineBundle,
                                                               final User user) {
        // Endpoint and user are captured and passed to the rao unchanged at subscription time; a
        // null bundle completes the Maybe empty, because fromCallable treats null as no value.
        return Maybe.fromCallable(new Callable<AvatarOfflineBundle>() {
            @Override
            public AvatarOfflineBundle call() throws Exception {
                // Every exception from the rao, checked or unchecked, reaches Maybe.fromCallable,
                // which turns it into onError, so a failed fetch differs from a fetch that found
                // nothing.
                return avatarOfflineBundleRao.fetchAvatarOfflineBundle(apiEndpointAvatarOfflineBundle, user);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Fetch avatar offline bundle slots
     *
     * @param assetPath
     *          asset path
     * @return avatar offline bundle slots
     */
    public Maybe<List<AvatarOfflineBundleSlot>> fetchAvatarOfflineBundleSlots(final String assetPath) {
        // No subscribeOn is applied here, so the JSON parsing runs on whichever thread the asset
        // Maybe emits on. If the asset yields no text, the chain completes empty without calling
        // the parser.
        return assetsObservable.fetchTextAsset(assetPath)
                .flatMap(new Function<String, MaybeSource<JSONObject>>() {
                    @Override
                    public MaybeSource<JSONObject> apply(final String content) throws JSONException {
                        // Text that is not a JSON object makes the JSONObject constructor throw
                        // JSONException, which flatMap turns into onError instead of a crash.
                        return Maybe.just(new JSONObject(content));
                    }

                }).flatMap(new Function<JSONObject, MaybeSource<List<AvatarOfflineBundleSlot>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleSlot>> apply(final JSONObject jsonObject) throws JSONException {
                        // A new parser is made for each emission and gets the whole top-level
                        // object. Maybe.just rejects a null list with a NullPointerException,
                        // which also ends as onError.
                        return Maybe.just(new AvatarOfflineBundleSlotParser().parseO(jsonObject));
                    }
                });
    }

    /**
     * Fetch avatar offline bundle items
     *
     * @param assetPath
     *          asset path
     * @return avatar offline bundle items
     */
    public Maybe<List<AvatarOfflineBundleItem>> fetchAvatarOfflineBundleItems(final String assetPath) {
        // Same fetch, parse and map chain as the slot reader; only the parser that builds the item
        // list differs.
        return assetsObservable.fetchTextAsset(assetPath)
                .flatMap(new Function<String, MaybeSource<JSONObject>>() {
                    @Override
                    public MaybeSource<JSONObject> apply(final String content) throws JSONException {
                        return Maybe.just(new JSONObject(content));
                    }

                }).flatMap(new Function<JSONObject, MaybeSource<List<AvatarOfflineBundleItem>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleItem>> apply(final JSONObject jsonObject) throws JSONException {
                        // Exceptions thrown by the parser, JSONException included, end the chain
                        // with onError rather than an empty completion.
                        return Maybe.just(new AvatarOfflineBundleItemParser().parseO(jsonObject));
                    }
                });
    }

    /**
     * Fetch avatar offline bundle bodies
     *
     * @param assetPath
     *          asset path
     * @return avatar offline bundle bodies
     */
    public Maybe<List<AvatarOfflineBundleBody>> fetchAvatarOfflineBundleBodies(final String assetPath) {
        // Bodies use the same three-step chain with their own parser, so a change to the text or
        // JSON step has to be repeated in all four readers to keep them alike.
        return assetsObservable.fetchTextAsset(assetPath)
                .flatMap(new Function<String, MaybeSource<JSONObject>>() {
                    @Override
                    public MaybeSource<JSONObject> apply(final String content) throws JSONException {
                        return Maybe.just(new JSONObject(content));
                    }

                }).flatMap(new Function<JSONObject, MaybeSource<List<AvatarOfflineBundleBody>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleBody>> apply(final JSONObject jsonObject) throws JSONException {
                        // The parsed body list is emitted as one value; an empty list still counts
                        // as a success, not as an empty Maybe.
                        return Maybe.just(new AvatarOfflineBundleBodyParser().parseO(jsonObject));
                    }
                });
    }

    /**
     * Fetch avatar offline bundle body items
     *
     * @param assetPath
     *          asset path
     * @return avatar offline bundle body items
     */
    public Maybe<List<AvatarOfflineBundleBodyItem>> fetchAvatarOfflineBundleBodyItems(final String assetPath) {
        // Body items follow the identical chain, differing only in the parser class at the last
        // step.
        return assetsObservable.fetchTextAsset(assetPath)
                .flatMap(new Function<String, MaybeSource<JSONObject>>() {
                    @Override
                    public MaybeSource<JSONObject> apply(final String content) throws JSONException {
                        return Maybe.just(new JSONObject(content));
                    }

                }).flatMap(new Function<JSONObject, MaybeSource<List<AvatarOfflineBundleBodyItem>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleBodyItem>> apply(final JSONObject jsonObject) throws JSONException {
                        // As in the other readers, the list comes straight from the parser without
                        // further checks or filtering here.
                        return Maybe.just(new AvatarOfflineBundleBodyItemParser().parseO(jsonObject));
                    }
                });
    }

}
