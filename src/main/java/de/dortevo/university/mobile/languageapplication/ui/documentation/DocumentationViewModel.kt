/*
 * Holds the documentation screen's navigation requests as RxJava PublishSubjects that the fragment
 * subscribes to. Each document action emits an extras map with a PDF content type and URL, then
 * the DocumentActivity class, then the redirect state. PublishSubject replays nothing, so the
 * fragment only sees events emitted after it subscribes.
 */
package de.dortevo.university.mobile.languageapplication.ui.documentation

import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.document.DocumentActivity
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.Serializable
import org.jalvavo.instancefactory.Fi

class DocumentationViewModel : BaseViewModel() {

    private val userObservable by lazy {
        Fi.get(UserObservable::class.java)
    }

    val next = PublishSubject.create<Class<out AppCompatActivity>>()
    val redirectParameters = PublishSubject.create<Map<String, Serializable>>()
    val state = PublishSubject.create<String>()

    private var user: User? = null

    /**
     * Stores each value fetchActive emits in user and hands the resulting disposable to
     * subscription.
     */
    fun initialize() {
        userObservable.fetchActive()
            .subscribe {
                user = it
            }
            .let { subscription(it) }
    }

    fun teacherPrivacyDocument() {
        // The order matters. The fragment reads nextActivity and redirectParameters when it
        // handles redirect, so both are sent before the state.
        redirectParameters.onNext(
            mapOf(
                "contentType" to "pdf",
                "url" to "https://docs-cdn.example/instructions/privacy_teacher.pdf"
            )
        )
        next.onNext(DocumentActivity::class.java)
        state.onNext("redirect")
    }

    fun createStudentAccounts() {
        // Follows the same three-step sequence as teacherPrivacyDocument, but points at the
        // student-account guide.
        redirectParameters.onNext(
            mapOf(
                "contentType" to "pdf",
                "url" to "https://files-cdn.example/pdf/create_student_accounts.pdf"
            )
        )
        next.onNext(DocumentActivity::class.java)
        state.onNext("redirect")
    }
}
