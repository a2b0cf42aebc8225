/*
 * Loads the active user, their active subject, every subject in that subject's language, the
 * language's subject-to-test mapping and the user's scores, then publishes as grid items the
 * subjects whose test has a calculated score above zero. initialize runs this as one reactive
 * chain and stores the intermediate results in fields that onDiplomaLevelSelected and
 * onDiplomaNameInputComplete read later, so both depend on initialize having succeeded first.
 * Screen state goes out as the strings "loading", "ready", "error" and "navigate". Navigation
 * emits the parameters first and the target activity second.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.student

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectScorePair
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectTestPair
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaArgumentUtil
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaGeneratorActivity
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.grid.StudentDownloadableViewData
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

import io.reactivex.rxjava3.subjects.PublishSubject

import java.io.Serializable
import java.lang.ref.WeakReference

import org.jalvavo.instancefactory.Fi

class StudentDiplomasViewModel: BaseViewModel() {

    /**
     * Read only when building the diploma arguments, where it is dereferenced with !!.
     */
    private val context: WeakReference<Context> = WeakReference(Fi.get(ApplicationContext::class.java))

    private val userObservable: UserObservable = Fi.get(UserObservable::class.java)
    private val scoreObservable: ScoreObservable = Fi.get(ScoreObservable::class.java)
    private val subjectObservable: SubjectObservable = Fi.get(SubjectObservable::class.java)

    /**
     * Filled by initialize and empty until then, so onDiplomaLevelSelected finds no subject before
     * loading finishes and reports an error.
     */
    private var allSubjectTests: List<SubjectTestPair> = arrayListOf()
    private var allSubjects: List<Subject> = arrayListOf()
    private lateinit var learningLanguage: PredefinedContentLanguage
    private lateinit var subject: Subject
    private lateinit var currentUser: User

    val state: PublishSubject<String> = PublishSubject.create()

    val next: PublishSubject<Class<out AppCompatActivity>> = PublishSubject.create()
    val redirectParameters: PublishSubject<MutableMap<String, Serializable>> = PublishSubject.create()
    val gridItems: PublishSubject<List<StudentDownloadableViewData>> = PublishSubject.create()
    val selectedSubject: PublishSubject<Subject> = PublishSubject.create()
    val userNameObservable: PublishSubject<String> = PublishSubject.create()

    /**
     * If requestedSubjectId matches an eligible subject, that subject is selected automatically.
     * Any other id selects nothing.
     */
    fun initialize(requestedSubjectId: Long?) {
        state.onNext("loading")

        subscription(userObservable.fetchActive()
            .flatMap {
                currentUser = it
                // Anonymous users publish an empty name; onDiplomaNameInputComplete later makes
                // them type one.
                if (Users.isAnonymous(currentUser)) {
                    userNameObservable.onNext("")
                } else {
                    userNameObservable.onNext(currentUser.username)
                }
                subjectObservable.fetchActiveFor(currentUser)
            }
            .flatMap { subject ->
                this@StudentDiplomasViewModel.subject = subject
                learningLanguage = Languages.getPredefinedContentLanguage(subject.language)
                // Fetches all subjects. The next step keeps only those in the active subject's
                // language and sorts them by index, which sets the grid order.
                subjectObservable.fetchAll()
            }
            .flatMap { subjects ->
                allSubjects = subjects.filter { it.language == subject.language }.sortedBy { it.index }
                subjectObservable.fetchSubjectsTestIds(subject.language)
            }
            .flatMap { subjectTests ->
                allSubjectTests = subjectTests
                // Subjects without a test are dropped here, so scores are requested only for real
                // test ids.
                val allowedTestIds = subjectTests.mapNotNull { it.test }
                scoreObservable.fetch(currentUser, allowedTestIds)
            }
            .map { scores ->
                val availableTestIds = scores
                    .filter { it.calculated > 0 }
                    .map { it.contentUnitId }
                // Keeps pairs whose test scored above zero. Example: with tests 5 and 7 scored 0
                // and 12, only test 7 survives, paired with 12. Because the ids come from scores,
                // the call to first always finds a match.
                allSubjectTests.filter { it.test != null }.filter {
                    availableTestIds.contains(it.test)
                }.map {
                    SubjectScorePair(
                        it.subject,
                        scores.first { score ->
                            score.contentUnitId == it.test
                        }.calculated
                    )
                }
            }
            .subscribe(
                {
                    // This call also publishes the grid items. Despite its name it keeps the order
                    // of allSubjects rather than sorting by score.
                    val sorted = sortEligibleForDiploma(it)
                    val passedSubjectId = sorted.firstOrNull {
                        it.subjectId == requestedSubjectId
                    }
                    passedSubjectId?.let {
                        onDiplomaLevelSelected(it)
                    }
                    state.onNext("ready")
                },
                {
                    // A failure at any step of the chain lands here and shows an error that stays
                    // until dismissed.
                    messages.top.errorIndefinite.onNext(ParameterizedMessage(R.string.error_loading_student_diplomas))
                    state.onNext("error")
                }
            ))
    }

    fun onDiplomaNameInputComplete(name: String, subject: Subject) {
        // A name is required only for anonymous users. Blank input, including empty input, is
        // rejected.
        if (Users.isAnonymous(currentUser)) {
            if (name.isEmpty() || name.isBlank()) {
                messages.top.warning.onNext(ParameterizedMessage(R.string.name_is_required))
                state.onNext("error")
                return
            }
        }

        val language = Languages.courseLanguageCodeToAndroidCode(subject.language)

        // A blank name is passed on as null.
        val valuesToPass = DiplomaArgumentUtil.valuesToPass(context.get()!!, language, subject, name.takeIf { !it.isBlank() && it.isNotEmpty() }, null)

        // Parameters are emitted before the activity class, so an observer of next has already
        // received them.
        redirectParameters.onNext(valuesToPass)
        next.onNext(DiplomaGeneratorActivity::class.java)
        state.onNext("navigate")
    }

    fun onDiplomaLevelSelected(item: StudentDownloadableViewData) {
        // Searches all subjects of the language, not only the eligible ones.
        val subject = allSubjects.firstOrNull { it.id == item.subjectId }

        if (subject != null) {
            selectedSubject.onNext(subject)
        } else {
            messages.top.warning.onNext(ParameterizedMessage(R.string.unexpected_error))
            state.onNext("error")
        }
    }

    private fun sortEligibleForDiploma(scored: List<SubjectScorePair>): List<StudentDownloadableViewData> {

        // Keeps the index order of allSubjects. Example: subjects A, B and C with indexes 1, 2 and
        // 3, and scored entries for C and A, give the items A and C.
        val availableSubjectsWithScores = allSubjects.filter {
            subject ->
            scored.associateBy { it.subject }.containsKey(subject.id)
        }

        val items = availableSubjectsWithScores.map {
            StudentDownloadableViewData(
                subjectId = it.id,
                title = "${learningLanguage.name.message} ${it.title}"
            )
        }

        gridItems.onNext(items)

        return items
    }
}
