/*
 * Lets a teacher choose a language course and a level and create a diploma for a named student.
 * initialize loads all subjects, builds one LanguageCourse per language code, and then loads the
 * active user to publish that user's favourite course and UI language. The subjects it keeps are
 * what fillTheLevels filters by course. createDiploma then searches only that filtered list, so
 * the three calls must come in that order. Every output is a PublishSubject, so a view sees only
 * what is emitted after it subscribes.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.teacher;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.tools.Languages;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaArgumentUtil;
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaGeneratorActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class TeacherDiplomaViewModel extends BaseViewModel {
    /**
     * Carries the strings "loading", "ready", "error" and "navigate".
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends BaseActivity>> next;
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<List<LanguageCourse>> languageCourse; // available language courses
    public final PublishSubject<LanguageCourse> favouriteCourse; // user`s favourite course
    public final PublishSubject<LanguageCourse> favouriteUiLanguage; // user`s favourite ui language
    public final PublishSubject<List<Subject>> selectedCourseSubjects;
    private final SubjectObservable subjectObservable;
    private final UserObservable userObservable;
    /**
     * subjects is filled by initialize and filteredSubjects by each fillTheLevels call; both are
     * null until then.
     */
    private List<Subject> subjects;
    private List<Subject> filteredSubjects;
    /**
     * Held weakly; createDiploma returns silently once the context has been cleared.
     */
    private final WeakReference<Context> weakReferenceContext;

    public TeacherDiplomaViewModel(SubjectObservable subjectObservable, UserObservable userObservable, Context applicationContext) {
        this.subjectObservable = subjectObservable;
        this.userObservable = userObservable;
        this.weakReferenceContext = new WeakReference<>(applicationContext);
        state = PublishSubject.create();
        next = PublishSubject.create();
        redirectParameters = PublishSubject.create();
        languageCourse = PublishSubject.create();
        favouriteCourse = PublishSubject.create();
        favouriteUiLanguage = PublishSubject.create();
        selectedCourseSubjects = PublishSubject.create();
    }

    public TeacherDiplomaViewModel() {
        // Builds the same view model, taking each dependency from Fi.get by its class.
        this(Fi.get(SubjectObservable.class), Fi.get(UserObservable.class), Fi.get(ApplicationContext.class));
    }

    public void initialize() {
        state.onNext("loading");
        subscription(
                subjectObservable.fetchAll()
                        .map(_subjects -> {
                            // Kept for the favourite-course lookup, fillTheLevels and, through it,
                            // createDiploma.
                            subjects = _subjects;
                            //a temporary variable to avoid duplicates
                            List<String> temporaryLanguageCodeList = new ArrayList<>();

                            //one language course per language code
                            List<LanguageCourse> languageCourseList = new ArrayList<>();
                            for (Subject subject : _subjects) {
                                //don't add same language code twice
                                if (temporaryLanguageCodeList.indexOf(subject.language) == -1) {
                                    // The code is recorded before the null check below, so a
                                    // language without predefined content is skipped once and not
                                    // looked up again.
                                    temporaryLanguageCodeList.add(subject.language);
                                    PredefinedContentLanguage predefinedContentLanguage =
                                            Languages.getPredefinedContentLanguage(subject.language);
                                    if (predefinedContentLanguage == null) continue;
                                    LanguageCourse course = new LanguageCourse(
                                            predefinedContentLanguage.name.toString(),
                                            subject.language);
                                    languageCourseList.add(course);
                                }
                            }
                            // Published as a side effect inside map, before the user is fetched;
                            // an empty subject list publishes an empty course list.
                            languageCourse.onNext(languageCourseList);
                            return _subjects;
                        }).flatMap(
                                _subject -> {
                                    // The chain switches from subjects to the active user here;
                                    // the subjects are reached later through the field.
                                    return userObservable.fetchActive();
                                }
                        ).doOnSuccess(
                                _user -> {
                                    //set user`s favourite course
                                    Long id = _user.preferences.subjectId;
                                    // Publishes the course of the subject whose id equals the
                                    // user's preferred subject id; if that subject's language has
                                    // no predefined content, the loop goes on without breaking,
                                    // and no match publishes nothing.
                                    for (Subject subject : subjects) {
                                        if (subject.id == id) {
                                            PredefinedContentLanguage predefinedContentLanguage =
                                                    Languages.getPredefinedContentLanguage(subject.language);
                                            if (predefinedContentLanguage != null) {
                                                LanguageCourse course = new LanguageCourse(
                                                        predefinedContentLanguage.name.toString(),
                                                        subject.language);
                                                favouriteCourse.onNext(course);
                                                break;
                                            }
                                        }
                                    }
                                    // Any exception while building the UI language, for example a
                                    // null result from getPredefinedContentLanguage whose name is
                                    // then read, is swallowed; favouriteUiLanguage is then not
                                    // emitted and loading still ends in "ready".
                                    try {
                                        favouriteUiLanguage.onNext(new LanguageCourse(
                                                Languages.getPredefinedContentLanguage(
                                                        Languages.dictionaryLanguageCodeToCourseLanguageCode(_user.preferences.language)
                                                ).name.toString(),
                                                _user.preferences.language
                                        ));
                                    } catch (Exception ignore) {}
                                }
                        ).subscribe(
                                _user -> {
                                    // Reached only after both favourites have been attempted.
                                    state.onNext("ready");
                                },
                                _throwable -> {
                                    // Failures from the subject fetch, the user fetch or the map
                                    // step all end up here with the same warning.
                                    messages.top.warning.onNext(new ParameterizedMessage(R.string.language_selection_subject_downloading_failed));
                                    state.onNext("error");
                                }
                        )
        );
    }

    public void fillTheLevels(LanguageCourse languageCourse) {
        // Covers the case where initialize has not finished or has failed, so there is nothing to
        // filter.
        if (subjects == null) {
            messages.top.warning.onNext(new ParameterizedMessage(R.string.language_selection_subject_downloading_failed));
            return;
        }
        List<Subject> list = new ArrayList<>();
        for (Subject subject : subjects) {
            // Keeps the subjects of the chosen course's language code and leaves out those whose
            // index is 6.
            if (subject.language.equals(languageCourse.languageCode) && subject.index != 6) {
                list.add(subject);
            }
        }
        // Replaces the previous filter, so createDiploma always searches the levels of the most
        // recently chosen course.
        filteredSubjects = list;
        selectedCourseSubjects.onNext(list);
    }

    public void createDiploma(String studentName,
                              String level,
                              LanguageCourse diplomaLanguage) {
        // An empty level or a null diplomaLanguage stops here with a warning.
        if (level.isEmpty() || languageCourse == null || diplomaLanguage == null) {
            messages.top.warning.onNext(new ParameterizedMessage(R.string.diploma_create_warning));
            return;
        }

        Subject subject = null;
        // Matches the level by title and takes the first match; fillTheLevels must have run first,
        // because filteredSubjects is null until then.
        for (Subject item : filteredSubjects) {
            if (item.title.equals(level)) {
                subject = item;
                break;
            }
        }

        if (subject == null) {
            messages.top.warning.onNext(new ParameterizedMessage(R.string.diploma_create_warning));
            return;
        }

        if (weakReferenceContext.get() == null)
            return;
        // Converts the course language code into the Android code passed along with the diploma
        // arguments.
        String diplomaLanguageName =
                Languages.courseLanguageCodeToAndroidCode(diplomaLanguage.languageCode);
        HashMap<String,Serializable> parameters = DiplomaArgumentUtil.INSTANCE.valuesToPass(
                weakReferenceContext.get(),
                diplomaLanguageName,
                subject,
                studentName,
                null);
        // The parameters are emitted before the activity class, so a subscriber handling next
        // already holds them; "navigate" is followed straight away by "loading".
        redirectParameters.onNext(parameters);
        next.onNext(DiplomaGeneratorActivity.class);
        state.onNext("navigate");
        state.onNext("loading");
    }
}
