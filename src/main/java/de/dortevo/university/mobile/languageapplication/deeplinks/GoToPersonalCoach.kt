/*
 * Handles the talking dolphin deeplink for a subject chapter: it parses the subject, the subject
 * id and the chapter id from the path on an io thread, and then opens PersonalCoachActivity
 * through DeeplinkActivityLauncher. The parsed values pass between the two steps through the
 * atomic fields. It emits true for a matching path and false for a non-matching path or any error.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks

import android.content.Context
import android.content.Intent
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.PersonalCoachActivity
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import org.jalvavo.instancefactory.Inject

class GoToPersonalCoach : EntryPointHandler() {
    @Inject(type = ApplicationContext::class)
    private var context: WeakReference<Context>? = null

    private val chapterId = AtomicReference<Long?>()
    private val subject = AtomicReference<String?>()
    private val subjectId = AtomicReference<Long?>()

    /**
     * Example: "/subjects/en/42/units/locations/7/talkingDolphin" gives subject "en", subject id
     * 42 and chapter id 7; the subject must have two to five lowercase letters or underscores.
     */
    private val pattern = Pattern.compile("^/subjects/([_a-z]{2,5})/([0-9]+)/units/locations/([0-9]+)/talkingDolphin$")

    override fun doHandle(intentDataPath: String): Maybe<Boolean> {
        return Maybe.fromCallable {
            val matcher = pattern.matcher(intentDataPath)
            if (matcher.find()) {
                subject.set(matcher.group(1))
                // A run of digits too long for a Long throws NumberFormatException here, and the
                // stream then ends with false.
                subjectId.set(matcher.group(2)!!.toLong())
                chapterId.set(matcher.group(3)!!.toLong())

                true
            } else {
                false
            }
        }
            .subscribeOn(Schedulers.io())
            .flatMap { result ->
                if (result) {
                    // A missing or cleared context throws here, and the error becomes false
                    // instead of a launch.
                    val context = context?.get()!!
                    Intent(context, PersonalCoachActivity::class.java)
                        .apply {
                            putExtra(
                                "chapterId",
                                chapterId.get()!!
                            )
                            putExtra(
                                "language",
                                subject.get()
                            )
                        }
                        .run {
                            DeeplinkActivityLauncher.launch(context, this)
                        }
                }

                // This is emitted whether or not startActivities succeeded, because launch only
                // logs its own failures.
                Maybe.just(result)
            }
            .onErrorResumeWith(Maybe.just(false))
    }
}
