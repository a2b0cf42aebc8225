/*
 * Wraps each SubjectRao call in a lazy Maybe run on the io scheduler, passing the endpoint
 * strings, user and id through as given. Every method catches any Exception from the RAO and
 * returns null, which makes the Maybe complete empty instead of failing, so a failed call and a
 * missing result look the same to the subscriber. The single SubjectRao is set in the constructor
 * and shared by all methods.
 */
package de.dortevo.university.mobile.languageapplication.observable.subject;

import de.dortevo.university.mobile.languageapplication.api.rao.SubjectRao;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectChildrenUpdatedAtPair;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final SubjectRao subjectRao;

    public ApiObservable(final SubjectRao subjectRao) {
        this.subjectRao = subjectRao;
    }

    /**
     * Gets the SubjectRao from Fi.get.
     */
    public ApiObservable() {
        this(
                Fi.get(SubjectRao.class)
        );
    }

    /**
     * Any Exception from the RAO ends in an empty completion, and so does a null it returns; only
     * a Throwable that is not an Exception would reach the subscriber as an error.
     */
    public Maybe<List<Subject>> fetchAll(final String apiEndpointSubjects) {
        return Maybe
                .fromCallable(new Callable<List<Subject>>() {
                    @Override
                    public List<Subject> call() {
                        try {
                            return subjectRao.fetchAll(apiEndpointSubjects);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * The user goes to the RAO unchanged alongside the endpoint; the same catch turns any failure
     * into an empty result.
     */
    public Maybe<List<SubjectNoFilter>> fetchAllNoFilter(
            final String apiEndpointSubjects,
            final User user
    ) {
        return Maybe
                .fromCallable(new Callable<List<SubjectNoFilter>>() {
                    @Override
                    public List<SubjectNoFilter> call() {
                        try {
                            return subjectRao.fetchAllNoFilter(apiEndpointSubjects, user);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Single-object variant of fetchAllNoFilter with the same empty-on-failure rule.
     */
    public Maybe<SubjectNoFilter> fetchNoFilter(final String apiEndpointSubjects, final User user) {
        return Maybe
                .fromCallable(new Callable<SubjectNoFilter>() {
                    @Override
                    public SubjectNoFilter call() {
                        try {
                            return subjectRao.fetchNoFilter(apiEndpointSubjects, user);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * The id is passed to the RAO with the endpoint; a null subject and a failed call both end
     * empty.
     */
    public Maybe<Subject> fetch(final String apiEndpointSubject, final long id) {
        return Maybe
                .fromCallable(new Callable<Subject>() {
                    @Override
                    public Subject call() {
                        try {
                            return subjectRao.fetch(apiEndpointSubject, id);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same pattern for the subject test pairs read from the API; these lists share their element
     * types with the ones the subject DataObservable builds from the local database.
     */
    public Maybe<List<SubjectTestPair>> fetchSubjectsTestIds(final String apiEndpointSubjectsTestIds) {
        return Maybe
                .fromCallable(new Callable<List<SubjectTestPair>>() {
                    @Override
                    public List<SubjectTestPair> call() {
                        try {
                            return subjectRao.fetchSubjectsTestIds(apiEndpointSubjectsTestIds);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Per-chapter counterpart of fetchSubjectsTestIds, with the same catch-and-empty rule.
     */
    public Maybe<List<ChapterTestPair>> fetchSubjectTestIds(final String apiEndpointSubjectTestIds) {
        return Maybe
                .fromCallable(new Callable<List<ChapterTestPair>>() {
                    @Override
                    public List<ChapterTestPair> call() {
                        try {
                            return subjectRao.fetchSubjectTestIds(apiEndpointSubjectTestIds);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same rule again; a subscriber that needs to tell failure from absence cannot do it through
     * this Maybe.
     */
    public Maybe<List<SubjectChildrenUpdatedAtPair>> fetchSubjectsChildrenUpdatedAt(final String apiEndpointSubjectsChildrenUpdatedAt) {
        return Maybe
                .fromCallable(new Callable<List<SubjectChildrenUpdatedAtPair>>() {
                    @Override
                    public List<SubjectChildrenUpdatedAtPair> call() {
                        try {
                            return subjectRao.fetchSubjectsChildrenUpdatedAt(apiEndpointSubjectsChildrenUpdatedAt);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
