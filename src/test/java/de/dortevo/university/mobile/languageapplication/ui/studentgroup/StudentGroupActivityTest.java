/*
 * Drives the teacher's group screens under Robolectric. A group made through TeacherTestCase.group
 * is opened from the groups list, and one student's profile is opened from the group. The group's
 * progress tab is checked for which students' scores it charts, after a recreate and after the
 * filter sheet is applied. Screen text is read as a list of strings through Screen.read. chart
 * cuts that list at the chart's title so only entries below the title count, and labelled finds a
 * filter option by its label text. Every test first builds its own group holding sam and lea.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.StudentProfileActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.TeacherListBatchesActivity;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The teacher's groups, one group's students and their progress, one student's profile. */
public class StudentGroupActivityTest extends TeacherTestCase {

    @Test
    public void opensTheGroupFromTheListAndAStudentsProfileFromTheGroup() throws Exception {
        long id = group("Class 4b", "sam", "lea");
        TeacherListBatchesActivity groups = start(TeacherListBatchesActivity.class, new Intent(), 2);
        // The result of this wait is ignored; the assertion below repeats the check so that a
        // failure message carries the whole screen text from Screen.text.
        until(30, () -> Screen.read(groups).contains("Class 4b (2 students)"));
        assertTrue(Screen.text(groups), Screen.read(groups).contains("Class 4b (2 students)"));
        ((RecyclerView) groups.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tapped row hands the group's id to the screen it starts, under the extra
        // studentGroup; a missing extra reads as -1 and fails the comparison instead of throwing.
        Intent open = started(groups, 2);
        assertEquals(id, open.getLongExtra("studentGroup", -1));

        // The intent the list produced is reused unchanged, so the group screen opens exactly as
        // the tap asked for it.
        StudentGroupActivity group = start(StudentGroupActivity.class, open, 1);
        assertTrue(until(30, () -> Screen.read(group).containsAll(List.of("Class 4b", "sam", "lea"))));
        // Opening the group leaves its QR cards in files/user.batches/<id>.pdf; with
        // ShadowPdfDocument installed the file begins with %PDF-1.4, the header that pdf looks
        // for.
        assertTrue("the group's QR cards", pdf(new File(group.getFilesDir(), "user.batches/" + id + ".pdf")));

        // The students' list is looked up inside the students fragment's own view rather than the
        // whole activity.
        RecyclerView students = group.studentsListFragment.getView().findViewById(R.id.recyclerView);
        students.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first row is sam, as the profile check below expects.
        Intent profile = started(group, 2);
        assertEquals(StudentProfileActivity.class.getName(), target(profile));
        StudentProfileActivity sam = start(StudentProfileActivity.class, profile, 1);
        assertTrue(until(30, () -> Screen.read(sam).containsAll(List.of("Class 4b", "sam"))));
    }

    @Test
    public void progressTabShowsTheScoresOfTheStudentsWhoLearned() {
        // Only sam gets a score, for lesson 111 at 0.8; lea stays without one and must not appear
        // in the chart.
        long id = group("Class 4b", "sam", "lea");
        backend.addScore("sam", 111, 0.8);
        StudentGroupActivity group = start(StudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 1);
        // lea being on screen shows that the members have loaded before the progress tab at index
        // 1 is chosen.
        assertTrue(until(30, () -> Screen.read(group).contains("lea")));
        ((TabLayout) group.findViewById(R.id.tabLayout)).getTabAt(1).select();

        String title = group.getString(R.string.student_progress_bar_chart_title);
        // sam is already on screen from the students' list, so the wait needs an occurrence of sam
        // after the chart title, that is, in the chart itself.
        assertTrue(until(30, () -> Screen.read(group).contains(title) && Screen.read(group).lastIndexOf("sam") > Screen.read(group).indexOf(title)));
        List<String> chart = Screen.read(group);
        // Cutting at the title leaves out the students' list above it; for example [sam, lea,
        // title, sam] becomes [title, sam].
        chart = chart.subList(chart.indexOf(title), chart.size());
        assertTrue(chart.toString(), chart.contains("sam"));
        assertFalse(chart.toString(), chart.contains("lea"));
    }

    @Test
    public void progressTabKeepsTheGroupWhenThePhoneTurns() {
        long id = group("Class 4b", "sam", "lea");
        backend.addScore("sam", 111, 0.8);
        ActivityController<StudentGroupActivity> group = open(StudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 1);
        assertTrue(until(30, () -> Screen.read(group.get()).contains("lea")));
        ((TabLayout) group.get().findViewById(R.id.tabLayout)).getTabAt(1).select();
        String title = group.get().getString(R.string.student_progress_bar_chart_title);
        // chart returns an empty list while the title is missing, so the wait keeps polling
        // instead of failing on a negative index.
        assertTrue(until(30, () -> chart(group.get(), title).contains("sam")));

        group.recreate(); // the phone turns
        // recreate replaces the activity, and group.get() then returns the new instance, so the
        // wait reads the recreated screen.
        assertTrue(Screen.text(group.get()), until(30, () -> chart(group.get(), title).contains("sam")));
    }

    @Test
    public void belowFilterKeepsTheStudentsUnderTheStars() {
        long id = group("Class 4b", "sam", "lea");
        backend.addScore("sam", 111, 0.8);
        // lea scores 1.0 and sam 0.8, so the filter chosen below must drop lea and keep sam.
        backend.addScore("lea", 111, 1.0);
        StudentGroupActivity group = start(StudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 1);
        assertTrue(until(30, () -> Screen.read(group).contains("lea")));
        ((TabLayout) group.findViewById(R.id.tabLayout)).getTabAt(1).select();
        String title = group.getString(R.string.student_progress_bar_chart_title);
        assertTrue(until(30, () -> chart(group, title).containsAll(List.of("sam", "lea"))));

        group.findViewById(R.id.filterButton).performClick();
        idle(1);
        // The filter button shows its sheet as a dialog; the dialog's decor view is the root
        // searched for the option and for the apply button.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View below2 = labelled(sheet, group.getString(R.string.student_progress_filter_below2));
        while (!below2.hasOnClickListeners()) below2 = (View) below2.getParent();
        below2.performClick();
        sheet.findViewById(R.id.apply_button).performClick();

        assertTrue(chart(group, title).toString(), until(30, () -> chart(group, title).contains("sam") && !chart(group, title).contains("lea")));
    }

    /**
     * Returns the screen entries from the chart title to the end, or an empty list when the title
     * is absent, since subList with the index -1 would throw.
     */
    private static List<String> chart(Activity activity, String title) {
        List<String> screen = Screen.read(activity);
        return screen.indexOf(title) < 0 ? List.of() : screen.subList(screen.indexOf(title), screen.size());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; contentEquals
     * compares styled text by its characters. It returns null when no view matches.
     */
    private static View labelled(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
