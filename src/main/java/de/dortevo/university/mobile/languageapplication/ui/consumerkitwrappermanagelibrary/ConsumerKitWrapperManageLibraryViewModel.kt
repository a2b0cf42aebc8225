/*
 * Drives a screen that manages library versions under the "experimental" and "production" tags. It
 * chains Rx calls on two lazily resolved observables and pushes the results into public
 * PublishSubjects that the view subscribes to. initialize must run first, because it loads the
 * active user into the field that activate, deactivate and fetchActiveFor all read. Each of those
 * first three methods emits "loading" on state, then "ready" or "error" when its chain finishes.
 * Every subscription is handed to the base class's subscription method.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrappermanagelibrary

import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapperLibrary
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper.ConsumerKitWrapperLibraryObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject
import org.jalvavo.instancefactory.Fi
import java.io.Serializable

class ConsumerKitWrapperManageLibraryViewModel: BaseViewModel() {
    /**
     * Set only inside initialize's chain, so calling activate, deactivate or fetchActiveFor before
     * the user has been fetched throws UninitializedPropertyAccessException.
     */
    private lateinit var user: User

    private val userObservable by lazy {
        Fi.get(UserObservable::class.java)
    }
    private val consumerKitWrapperLibraryObservable by lazy {
        Fi.get(ConsumerKitWrapperLibraryObservable::class.java)
    }

    /**
     * A PublishSubject replays nothing, so a view that subscribes after a value was emitted misses
     * it; this one carries "loading", "ready" or "error".
     */
    val state: PublishSubject<String> = PublishSubject.create<String>()
    val next: PublishSubject<Class<out AppCompatActivity>> = PublishSubject.create<Class<out AppCompatActivity>>()
    val redirectParameters: PublishSubject<Map<String, Serializable>> = PublishSubject.create<Map<String, Serializable>>()
    val tags: PublishSubject<List<String>> = PublishSubject.create<List<String>>()
    val tag: PublishSubject<String> = PublishSubject.create<String>()
    val versions: PublishSubject<List<ConsumerKitWrapperLibrary>> = PublishSubject.create<List<ConsumerKitWrapperLibrary>>()
    val active: PublishSubject<ConsumerKitWrapperLibrary> = PublishSubject.create<ConsumerKitWrapperLibrary>()

    fun initialize() {
        state.onNext("loading")

        subscription(
            userObservable.fetchActive()
                .flatMap { _user ->
                    user = _user

                    // concat subscribes the two tag creations one after another, experimental
                    // before production, and toList waits for both to finish; the next step
                    // ignores the collected list.
                    Maybe.concat(
                        consumerKitWrapperLibraryObservable.createLibraryTag("experimental", user),
                        consumerKitWrapperLibraryObservable.createLibraryTag("production", user)
                    )
                        .toList()
                        .toMaybe()
                }
                .flatMap {
                    consumerKitWrapperLibraryObservable.fetchLibraryTags(user)
                }
                .flatMap { _tags ->
                    tags.onNext(_tags.filter { _tag -> _tag == "experimental" || _tag == "production" })

                    consumerKitWrapperLibraryObservable.fetchLibraryVersions(user)
                }
                .flatMap { _versions ->
                    versions.onNext(_versions.sortedByDescending { _version -> _version.createdAt })

                    // If any earlier Maybe completes empty, the chain ends without calling either
                    // callback, and state stays at "loading".
                    Maybe.just(true)
                }
                .subscribe(
                    {
                        state.onNext("ready")
                    },
                    {
                        state.onNext("error")
                    }
                )
        )
    }

    fun activate(library: ConsumerKitWrapperLibrary, tag: String) {
        state.onNext("loading")

        subscription(
            consumerKitWrapperLibraryObservable.libraryManage(library.id, tag, "activate", user)
                .flatMap {
                    consumerKitWrapperLibraryObservable.fetchLibraryVersions(user)
                }
                .subscribe(
                    { _versions ->
                        versions.onNext(_versions.sortedByDescending { _version -> _version.createdAt })

                        // Runs as its own subscription, so active may be emitted after "ready".
                        fetchActiveFor(tag)

                        // The parameter shadows the subject, so this is needed to reach the
                        // subject.
                        this.tag.onNext(tag)

                        state.onNext("ready")
                    },
                    {
                        state.onNext("error")
                    }
                )
        )
    }

    fun deactivate(library: ConsumerKitWrapperLibrary, tag: String) {
        state.onNext("loading")

        subscription(
            consumerKitWrapperLibraryObservable.libraryManage(library.id, tag, "deactivate", user)
                .flatMap {
                    consumerKitWrapperLibraryObservable.fetchLibraryVersions(user)
                }
                .subscribe(
                    { _versions ->
                        versions.onNext(_versions.sortedByDescending { _version -> _version.createdAt })

                        fetchActiveFor(tag)

                        // Emits an empty string on tag here, where activate emits the tag it acted
                        // on.
                        this.tag.onNext("")

                        state.onNext("ready")
                    },
                    {
                        state.onNext("error")
                    }
                )
        )
    }

    /**
     * Errors are swallowed and an empty result emits nothing, so in both cases active keeps the
     * last value the view received.
     */
    fun fetchActiveFor(tag: String) {
        subscription(
            consumerKitWrapperLibraryObservable.fetchLibraryActive(tag, user)
                .subscribe(
                    { _version ->
                        active.onNext(_version)
                    },
                    {
                        // errors are ignored
                    }
                )
        )
    }
}
