package de.dortevo.university.mobile.languageapplication.ui.studentgroup;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.StudentProfileActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.TeacherListBatchesActivity;
import java.io.File;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J28: the teacher's groups, one group's students and their progress, one student's profile. */
public class StudentGroupActivityTest extends TeacherTestCase {

    @Test
    public void opensTheGroupFromTheListAndAStudentsProfileFromTheGroup() throws Exception {
        long id = group("Class 4b", "sam", "lea");
        TeacherListBatchesActivity groups = start(TeacherListBatchesActivity.class, new Intent(), 2);
        until(30, () -> Screen.read(groups).contains("Class 4b (2 students)"));
        assertTrue(Screen.text(groups), Screen.read(groups).contains("Class 4b (2 students)"));
        ((RecyclerView) groups.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = started(groups, 2);
        assertEquals(id, open.getLongExtra("studentGroup", -1));

        StudentGroupActivity group = start(StudentGroupActivity.class, open, 1);
        assertTrue(until(30, () -> Screen.read(group).containsAll(List.of("Class 4b", "sam", "lea"))));
        assertTrue("the group's QR cards", pdf(new File(group.getFilesDir(), "user.batches/" + id + ".pdf")));

        RecyclerView students = group.studentsListFragment.getView().findViewById(R.id.recyclerView);
        students.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = started(group, 2);
        assertEquals(StudentProfileActivity.class.getName(), target(profile));
        StudentProfileActivity sam = start(StudentProfileActivity.class, profile, 1);
        assertTrue(until(30, () -> Screen.read(sam).containsAll(List.of("Class 4b", "sam"))));
    }

    @Test
    public void progressTabShowsTheScoresOfTheStudentsWhoLearned() {
        long id = group("Class 4b", "sam", "lea");
        backend.addScore("sam", 111, 0.8);
        StudentGroupActivity group = start(StudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 1);
        assertTrue(until(30, () -> Screen.read(group).contains("lea")));
        ((TabLayout) group.findViewById(R.id.tabLayout)).getTabAt(1).select();

        String title = group.getString(R.string.student_progress_bar_chart_title);
        assertTrue(until(30, () -> Screen.read(group).contains(title) && Screen.read(group).lastIndexOf("sam") > Screen.read(group).indexOf(title)));
        List<String> chart = Screen.read(group);
        chart = chart.subList(chart.indexOf(title), chart.size());
        assertTrue(chart.toString(), chart.contains("sam"));
        assertFalse(chart.toString(), chart.contains("lea"));
    }
}
