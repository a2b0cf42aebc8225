/*
 * Turns a client event from the HTTP server handlers into one localized line of text by matching
 * its concrete type to a string resource. Where that resource takes arguments, the function fills
 * them with data the event carries: a language, a subject or chapter title, a username, a score or
 * a batch count. Missing titles or users fall back to generic resources or to an empty argument.
 * Event types with no branch fall back to their own toString, so the function always returns a
 * string and never throws for an unmapped type.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

import android.content.Context
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.HomepageEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.PingPongEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets.FetchAssetDataEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets.FetchAssetEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.AnonymousSignUpEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.SignInEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.avatar.FetchAvatarOfflineBundleEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter.FetchAllForSubjectEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter.FetchChapterEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.consumerkit.FetchConsumerKitPackageEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.consumerkit.FetchConsumerKitVersionEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.downloadables.FetchDownloadablesEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.downloadabletypes.FetchAllDownloadableTypesEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExportUserBatchesEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExportUserFailEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExportUserFinalizeEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExportUserProceedEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.IdentifyEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.index.FetchIndexEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.language.FetchAllLanguagesEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.methods.FetchAllMethodsEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.nickname.FetchNicknameEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.slideshowtype.FetchSlideshowTypesEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.storyline.FetchStorylineEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchAllSubjectsEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchSubjectEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchSubjectsTestIdsEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.VisitSubjectEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.CurrentPlaceEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.FetchProfilesEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.FetchPurchasedEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.FetchRepresentationsEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.GroupColorEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.PurchaseEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.UndressEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.WearEvent

/**
 * Maps a fitting text to displayed in the event history for each client events type.
 */
fun getStringFromType(context: Context, clientEvent: ClientEvent): String {
    // The when is used as an expression and its branches are checked top down, so the first
    // matching type wins. A new event type must get its own branch here, or its history entry
    // shows only the event's toString. Two different IdentifyEvent classes are handled: the
    // imported one comes from the exchangeusers handlers, and the one written with its full
    // package name further down comes from the handlers package itself. Each String.format call
    // uses the device's default locale for its placeholders.
    return when(clientEvent){
        is FetchAllMethodsEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_methods)
        is FetchAllLanguagesEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_all_languages)
        is FetchDownloadablesEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_fetched_downloadables), clientEvent.language)
        is FetchAllDownloadableTypesEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_downloadable_types)
        is FetchSubjectEvent -> {
            // The null check on the safe-call chain also proves that subject is non-null. The
            // compiler can therefore smart-cast subject on the next line, which reads title
            // without a safe call. A subject that is present but has no title gets the generic
            // text, just like a missing subject.
            if(clientEvent.subject?.title != null)
                // The title fills the single placeholder of the subject resource. If it were
                // passed without the null check, a missing title would show up as the word null in
                // the history.
                String.format(context.getString(R.string.teacher_spot_connected_device_fetched_subject), clientEvent.subject.title)
            else
                context.getString(R.string.teacher_spot_connected_device_fetched_subject_generic)
        }
        is FetchAllSubjectsEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_all_subjects)
        is FetchSubjectsTestIdsEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_fetched_subjects_test_ids), clientEvent.language)
        is VisitSubjectEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_visit_subject), clientEvent.subjectId)
        is FetchAllForSubjectEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_all_for_subject)
        is FetchChapterEvent -> {
            // The same pattern as the subject branch applies here. Checking chapter?.title both
            // picks the text and allows the smart cast on chapter in the formatted branch.
            if(clientEvent.chapter?.title != null)
                // The chapter title is the only format argument. Here the chapter is known to be
                // non-null, and so is its title.
                String.format(context.getString(R.string.teacher_spot_connected_device_fetched_chapter), clientEvent.chapter.title)
            else
                context.getString(R.string.teacher_spot_connected_device_fetched_chapter_generic)
        }
        is FetchSlideshowTypesEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_slideshow_types)
        is FetchStorylineEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_storyline)
        is FetchAssetDataEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_asset_data)
        is FetchAssetEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_asset)
        is FetchConsumerKitPackageEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_consumer_kit)
        is FetchConsumerKitVersionEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_consumer_version)
        is FetchIndexEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_fetched_index), clientEvent.language)
        is SignInEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_signed_in_as), clientEvent.user?.username ?: "")
        is AnonymousSignUpEvent -> context.getString(R.string.teacher_spot_connected_device_signed_up_anonymous)
        is GroupColorEvent -> {
            // This branch checks only that the user is present, not the username. With no user at
            // all, the anonymous group-color text is shown, and it takes no argument.
            if(clientEvent.user != null)
                // The username is the resource's only argument. Other username-based branches in
                // this function pass an empty string when the user is missing, while this one
                // switches to a separate resource instead.
                String.format(context.getString(R.string.teacher_spot_connected_device_group_color), clientEvent.user?.username)
            else
                context.getString(R.string.teacher_spot_connected_device_group_color_anonymous)
        }
        is FetchNicknameEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_nickname)
        is FetchAvatarOfflineBundleEvent -> context.getString(R.string.teacher_spot_connected_device_fetched_avatar_offline_bundle)
        is FetchProfilesEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_fetched_profiles), clientEvent.user?.username ?: "")
        is FetchPurchasedEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_fetch_purchased_event), clientEvent.user?.username ?: "")
        is FetchRepresentationsEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_fetch_representations_event), clientEvent.user?.username ?: "")
        is PurchaseEvent -> context.getString(R.string.teacher_spot_connected_device_purchase)
        is WearEvent -> context.getString(R.string.teacher_spot_connected_device_wear)
        is UndressEvent -> context.getString(R.string.teacher_spot_connected_device_undress)
        is CurrentPlaceEvent -> {
            // The numeric index picks one of three resources, and each of them takes the event's
            // title as its argument. Any other index gives an empty string, so the history line is
            // blank rather than a fallback text.
            when(clientEvent.index) {
                // Index 12 selects the current-place chapter resource.
                12 -> String.format(context.getString(R.string.teacher_spot_connected_device_fetched_current_place_chapter), clientEvent.title)
                // Index 13 selects the current-place mountain resource.
                13 -> String.format(context.getString(R.string.teacher_spot_connected_device_fetched_current_place_mountain), clientEvent.title)
                // Index 14 selects the current-place level resource.
                14 -> String.format(context.getString(R.string.teacher_spot_connected_device_fetched_current_place_level), clientEvent.title)
                else -> ""
            }
        }
        is ScoreLogCompleteEvent -> {
            // A missing content unit or title gets the generic text. scoreLog is read without a
            // safe call, so both branches always format the score.
            if(clientEvent.contentUnit?.title != null)
                // The score value is multiplied by 100 before formatting. For example, a value of
                // 0.85 is passed as 85.0, and the calculated flag is passed after it. The order of
                // the arguments must match the placeholder order in the resource: title, then
                // scaled value, then calculated. The generic resource uses the same order, only
                // without the title.
                String.format(context.getString(R.string.teacher_spot_connected_device_lesson_completed_event), clientEvent.contentUnit.title, (clientEvent.scoreLog.value * 100), clientEvent.scoreLog.calculated)
            else
                String.format(context.getString(R.string.teacher_spot_connected_device_lesson_completed_event_generic),(clientEvent.scoreLog.value * 100), clientEvent.scoreLog.calculated)
        }
        is IdentifyEvent -> context.getString(R.string.teacher_spot_connected_device_exchangeusers_identify_event)
        is ExportUserBatchesEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_export_user_batches), clientEvent.userBatchesToExport.size)
        is ExportUserFailEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_export_user_fail), clientEvent.userBatchesToExport.size)
        is ExportUserFinalizeEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_export_user_finalize), clientEvent.userBatchesToExport.size)
        is ExportUserProceedEvent -> String.format(context.getString(R.string.teacher_spot_connected_device_export_user_proceed), clientEvent.userBatchesToExport.size)
        is HomepageEvent -> context.getString(R.string.teacher_spot_connected_device_homepage_event)
        is de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.IdentifyEvent -> context.getString(R.string.teacher_spot_connected_device_identify_event)
        is PingPongEvent -> context.getString(R.string.teacher_spot_connected_device_ping_pong_event)
        else -> clientEvent.toString()
    }
}
