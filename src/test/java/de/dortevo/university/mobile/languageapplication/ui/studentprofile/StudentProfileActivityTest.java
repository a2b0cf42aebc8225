/*
 * Opens one student's profile the way the group's list does, with the group id and the student id
 * as extras. It checks the learned lessons tab and the nickname sheet: after confirming, the title
 * shows the nickname, the subtitle keeps the username, and the nickname is stored locally. A
 * second test drives DateRangeSwitcherViewModel on its own, with no screen, to check the end of
 * the quarter that holds May 31.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile;

import android.content.Intent;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.tabs.TabLayout;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions;
import de.dortevo.university.mobile.languageapplication.ui.common.student.daterangeswitcher.DateRangeSwitcherViewModel;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.TeacherTestCase;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Pair;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One student's profile, as the group's list opens it: the lessons learned, and a nickname the teacher gives. */
public class StudentProfileActivityTest extends TeacherTestCase {

    @Test
    public void showsTheLessonsLearnedAndTakesANickname() {
        long id = group("Class 4b", "sam");
        // sam scores 0.8 on lesson 111, so the lessons tab has an entry to show.
        backend.addScore("sam", 111, 0.8);
        // The local user is fetched by the backend account's id, the same id passed to the profile
        // as studentId.
        User sam = await(Fi.get(UserObservable.class).fetch(backend.account("sam").userId));
        StudentProfileActivity profile = start(StudentProfileActivity.class,
                new Intent().putExtra("studentGroup", id).putExtra("studentId", sam.userId), 1);
        assertTrue(until(30, () -> Screen.read(profile).containsAll(List.of("Class 4b", "sam"))));
        ((TabLayout) profile.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The lesson title the test expects appears once tab 1 has loaded; the message carries the
        // screen text.
        assertTrue(Screen.text(profile), until(30, () -> Screen.read(profile).contains("Hello and goodbye")));

        menu(profile, R.string.teacher_menu_add_nickname);
        // The menu item shows the nickname sheet as a DialogFragment under this tag.
        DialogFragment sheet = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("nicknameChangeFragmentTag");
        ((EditText) sheet.requireView().findViewById(R.id.nickNameEditText)).setText("Sammy");
        sheet.requireView().findViewById(R.id.confirmButton).performClick();

        assertTrue(until(30, () -> "Sammy".contentEquals(((android.widget.TextView) profile.findViewById(R.id.titleTextView)).getText())));
        // Once a nickname is set, the username moves to the subtitle.
        assertEquals("sam", ((android.widget.TextView) profile.findViewById(R.id.subtitleTextView)).getText().toString());
        assertEquals("Sammy", await(Fi.get(NicknameObservable.class).fetchLocal(sam)).nickname);
    }

    @Test
    public void theQuarterSeenFromTheLastDayOfMayEndsOnTheLastDayOfJune() {
        // the learning progress tab's quarterly filter
        DateRangeSwitcherViewModel range = new DateRangeSwitcherViewModel();
        // CopyOnWriteArrayList lets the subscriber add ranges from any thread while the test reads
        // them.
        List<Pair<Date, Date>> ranges = new CopyOnWriteArrayList<>();
        range.getDateRange().subscribe(ranges::add);
        // The quarterly option is set before the date, so the range computed for May 31 is a
        // quarter.
        range.setFilterOption(FilterOptions.QUARTERLY.INSTANCE);
        Calendar may31 = Calendar.getInstance();
        may31.set(2025, Calendar.MAY, 31, 12, 0);
        range.changeCurrentDate(may31);

        Calendar end = Calendar.getInstance();
        // Only the newest range counts, since earlier ones were computed before the date changed.
        // May 31 lies in the April to June quarter, so that range must end on June 30.
        end.setTime(ranges.get(ranges.size() - 1).getSecond());
        assertEquals(Calendar.JUNE, end.get(Calendar.MONTH));
        assertEquals(30, end.get(Calendar.DAY_OF_MONTH));
    }
}
