package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.TeacherTestCase;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** J28: creating a group of generated students, and the counts the screen refuses. */
public class CreateStudentGroupActivityTest extends TeacherTestCase {

    @Test
    public void refusesCountsOutsideTheGroupLimit() {
        long id = group("Class 4b", "sam", "lea");
        CreateStudentGroupActivity create = start(CreateStudentGroupActivity.class, new Intent(), 1);
        List<String> shown = messages(create.getViewModel().messages);
        for (String count : new String[]{"", "0", "251", "two"}) {
            ((EditText) create.findViewById(R.id.count)).setText(count);
            create.findViewById(R.id.createUsers).performClick();
            idle(1);
        }
        CreateStudentGroupActivity add = start(CreateStudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 2);
        List<String> shownForGroup = messages(add.getViewModel().messages);
        ((EditText) add.findViewById(R.id.count)).setText("249");
        add.findViewById(R.id.createUsers).performClick();
        idle(1);

        String range = create.getString(R.string.teacher_create_users_count_incorrect, 250);
        assertEquals(List.of(range, range, range, range), shown);
        assertEquals(List.of(create.getString(R.string.teacher_create_users_count_incorrect_append, 248)), shownForGroup);
        assertEquals("nothing is generated", View.GONE, create.findViewById(R.id.progressLayout).getVisibility());
    }
}
