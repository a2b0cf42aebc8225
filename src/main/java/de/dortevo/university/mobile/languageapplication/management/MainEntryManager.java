/*
 * Chooses the main entry screen: TeacherMainActivity while TeacherManager reports teacher mode,
 * otherwise MainActivity. The no-argument constructor obtains TeacherManager from Fi.
 */
package de.dortevo.university.mobile.languageapplication.management;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity;

import org.jalvavo.instancefactory.Fi;

public class MainEntryManager {
    private final TeacherManager teacherManager;

    public MainEntryManager (final TeacherManager teacherManager) {
        this.teacherManager = teacherManager;
    }

    public MainEntryManager () {
        this(
            Fi.get(TeacherManager.class)
        );
    }

    public Class<? extends AppCompatActivity> getMainActivity () {
        // Teacher mode is checked on each call, so a change takes effect at the next lookup.
        return teacherManager.isTeacherMode() ? TeacherMainActivity.class : MainActivity.class;
    }
}
