/*
 * Builds the main route table: generateMap returns an ordered list pairing each request path with
 * the handler class that serves it, and ServeFactory, which this class extends, takes that list.
 * Fixed literals cover the homepage, identify, ping and error routes, while most API paths are
 * read from the ApiEndpoints provider on each call, so changing an endpoint string there changes
 * the route here. Several handlers are registered twice, once plain and once with an
 * authRequest=token suffix, and a final pattern entry at 99 takes every path not matched earlier.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.factories;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeFactory;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.Homepage;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.Identify;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.PingPong;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.RuntimeError;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets.FetchAsset;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets.FetchAssetData;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.audio.FetchAudioFeedback;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.AnonymousSignUp;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.SignIn;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.SignInSecretCode;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.avatar.FetchAvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter.FetchAllForSubject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter.FetchChapter;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.consumerkit.FetchConsumerKitPackage;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.consumerkit.FetchConsumerKitVersion;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.downloadables.FetchDownloadables;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.downloadabletypes.FetchAllDownloadableTypes;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.gamepacks.FetchAllGamePacks;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.index.FetchIndex;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.language.FetchAllLanguages;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.methods.FetchAllMethods;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.nickname.FetchNickname;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.registration.UsernameAvailable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ConsumerKitStore;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.LearningRecordStore;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.Score;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.WeeklyStatistics;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.slideshowtype.FetchSlideshowTypes;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.storyline.FetchStoryline;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchAllSubjects;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchSubject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchSubjectsTestIds;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.VisitSubject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.CurrentPlace;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.FetchProfiles;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.FetchPurchased;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.FetchRepresentations;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.GroupColor;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.Purchase;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.Undress;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.Wear;

import java.util.ArrayList;

public class DefaultServeFactory extends ServeFactory {
    /**
     * FactoryButler compares the requested name with this value to select this factory; it also
     * returns this factory for unknown names.
     */
    public static final String NAME = "default";

    public DefaultServeFactory(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    @SuppressWarnings("serial")
    protected ArrayList<RequestHandlerEntryMapItem> generateMap() {
        // Written fully qualified because the imported entity ApiEndpoints type has the same
        // simple name; the tools class returns an instance of that entity type, whose fields hold
        // the path strings used below.
        final ApiEndpoints apiEndpoints = de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints.getApiEndpoints();
        return new ArrayList<RequestHandlerEntryMapItem>() {{
            // Each call passes the list, a number, a path and a handler class; the number is 0 for
            // nearly every route, with 1 used only for the subject route and 99 for the final
            // catch-all.
            safeAdd(this, 0, "/", Homepage.class);
            safeAdd(this, 0, "/identify", Identify.class);
            safeAdd(this, 0, "/ping", PingPong.class);
            safeAdd(this, 0, "/runtime-error", RuntimeError.class);


            safeAdd(this, 0, apiEndpoints.languages, FetchAllLanguages.class);
            safeAdd(this, 0, apiEndpoints.methods, FetchAllMethods.class);
            // Registered with 1 rather than 0, the only route whose number lies between the usual
            // value and the catch-all's 99.
            safeAdd(this, 1, apiEndpoints.subject, FetchSubject.class);
            safeAdd(this, 0, apiEndpoints.subjects, FetchAllSubjects.class);
            safeAdd(this, 0, apiEndpoints.subjectsTestIds, FetchSubjectsTestIds.class);
            safeAdd(this, 0, apiEndpoints.visitedSubject, VisitSubject.class);
            // The same handler is also registered for the path followed by a literal
            // ?authRequest=token, so both forms reach VisitSubject; the profiles, avatar and
            // offline bundle routes below repeat this pairing.
            safeAdd(this, 0, apiEndpoints.visitedSubject + "?authRequest=token", VisitSubject.class);
            safeAdd(this, 0, apiEndpoints.chapter, FetchChapter.class);
            safeAdd(this, 0, apiEndpoints.chapters, FetchAllForSubject.class);
            safeAdd(this, 0, apiEndpoints.storyline, FetchStoryline.class);

            safeAdd(this, 0, apiEndpoints.slideshowTypes, FetchSlideshowTypes.class);
            safeAdd(this, 0, apiEndpoints.downloadableTypes, FetchAllDownloadableTypes.class);
            safeAdd(this, 0, apiEndpoints.downloadables, FetchDownloadables.class);

            safeAdd(this, 0, apiEndpoints.index, FetchIndex.class);
            // These consumer kit paths are fixed literals rather than ApiEndpoints fields, so they
            // do not follow changes to the endpoint provider.
            safeAdd(this, 0, "/consumer-kit/latest_version", FetchConsumerKitVersion.class);
            safeAdd(this, 0, "/consumer-kit/current_version", FetchConsumerKitVersion.class);
            // The path contains a brace pattern segment, so this single entry stands for a family
            // of archive names, unlike the plain literals above.
            safeAdd(this, 0, "/consumer-kit/consumer-kit-wrapper-{*version}.zip", FetchConsumerKitPackage.class);

            safeAdd(this, 0, apiEndpoints.signIn, SignIn.class);
            safeAdd(this, 0, apiEndpoints.anonymousSignUp, AnonymousSignUp.class);
            safeAdd(this, 0, apiEndpoints.signInSecretCode, SignInSecretCode.class);


            safeAdd(this, 0, apiEndpoints.nickname, FetchNickname.class);
            safeAdd(this, 0, apiEndpoints.usernameAvailable, UsernameAvailable.class);

            safeAdd(this, 0, apiEndpoints.groupColor, GroupColor.class);
            safeAdd(this, 0, apiEndpoints.profiles, FetchProfiles.class);
            safeAdd(this, 0, apiEndpoints.profiles + "?authRequest=token", FetchProfiles.class);
            safeAdd(this, 0, apiEndpoints.avatarRepresentation, FetchRepresentations.class);
            safeAdd(this, 0, apiEndpoints.avatarRepresentation + "?authRequest=token", FetchRepresentations.class);
            safeAdd(this, 0, apiEndpoints.avatarPurchased, FetchPurchased.class);
            safeAdd(this, 0, apiEndpoints.avatarPurchased + "?authRequest=token", FetchPurchased.class);
            safeAdd(this, 0, apiEndpoints.avatarWear, Wear.class);
            safeAdd(this, 0, apiEndpoints.avatarUndress, Undress.class);
            safeAdd(this, 0, apiEndpoints.avatarPurchase, Purchase.class);

            safeAdd(this, 0, apiEndpoints.score, Score.class);
            // Here the token suffix is appended with & rather than the ? used by the other token
            // variants; the registered path is the endpoint string followed by this text exactly,
            // so the two must agree, as for weekly statistics below.
            safeAdd(this, 0, apiEndpoints.score + "&authRequest=token", Score.class);

            safeAdd(this, 0, apiEndpoints.weeklyStatistics, WeeklyStatistics.class);
            safeAdd(this, 0, apiEndpoints.weeklyStatistics + "&authRequest=token", WeeklyStatistics.class);

            // The suffix is concatenated with no separator, so any slash before statements has to
            // come from the learningRecordStoreService value.
            safeAdd(this, 0, apiEndpoints.learningRecordStoreService + "statements", LearningRecordStore.class);

            safeAdd(this, 0, apiEndpoints.consumerKitStoreService, ConsumerKitStore.class);

            safeAdd(this, 0, apiEndpoints.avatarOfflineBundle, FetchAvatarOfflineBundle.class);
            safeAdd(this, 0, apiEndpoints.avatarOfflineBundle + "?authRequest=token", FetchAvatarOfflineBundle.class);

            safeAdd(this, 0, apiEndpoints.feedbackAudio, FetchAudioFeedback.class);
            // FetchAssetData serves the assets endpoint, while FetchAsset is kept for the
            // catch-all at the end.
            safeAdd(this, 0, apiEndpoints.assets, FetchAssetData.class);
            safeAdd(this, 0, apiEndpoints.gamePacks, FetchAllGamePacks.class);
            // The base path and a variant carrying a pageSize placeholder segment both reach
            // FetchAllGamePacks.
            safeAdd(this, 0, apiEndpoints.gamePacks + "/{@pageSize}", FetchAllGamePacks.class);
            safeAdd(this, 0, apiEndpoints.currentPlace, CurrentPlace.class);

            // catch-all for any other path, matched last
            safeAdd(this, 99, "{*path}", FetchAsset.class);
        }};
    }
}
