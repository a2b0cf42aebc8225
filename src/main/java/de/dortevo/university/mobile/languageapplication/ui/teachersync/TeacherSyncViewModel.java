/*
 * Lets the teacher pick one of three sync screens. Each sync method publishes the target activity
 * class on next before publishing "navigate" on state, so a view reacting to "navigate" has
 * already received the class.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersync;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.teachersynclrs.TeacherSyncLrsActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachersyncscores.TeacherSyncScoresActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachersyncvirtualmoney.TeacherSyncVirtualMoneyActivity;

import io.reactivex.rxjava3.subjects.PublishSubject;

public class TeacherSyncViewModel extends BaseViewModel {
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;

    public TeacherSyncViewModel() {
        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
    }

    /**
     * Publishes "loading" and then "ready" at once, since nothing is loaded here.
     */
    public void initialize() {
        state.onNext("loading");
        state.onNext("ready");
    }

    public void syncLrs() {
        next.onNext(TeacherSyncLrsActivity.class);
        state.onNext("navigate");
    }

    public void syncScores() {
        next.onNext(TeacherSyncScoresActivity.class);
        state.onNext("navigate");
    }

    public void syncVirtualMoney() {
        next.onNext(TeacherSyncVirtualMoneyActivity.class);
        state.onNext("navigate");
    }
}
