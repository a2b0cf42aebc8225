/*
 * Checks the create screen both ways. A valid count of three generates students on the backend,
 * stores them as a group named by the organization field, writes the group's QR cards as a PDF and
 * opens them with a view intent. Invalid counts only produce a message and start no generation.
 * The limit is 250 for a new group, and when adding to a group it is 250 less the group's members.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.TeacherTestCase;
import de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.TeacherListBatchesActivity;
import java.io.File;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Creating a group of generated students, and the counts the screen refuses. */
public class CreateStudentGroupActivityTest extends TeacherTestCase {

    @Test
    public void createsAGroupOfGeneratedStudentsAndShowsTheirQrCards() throws Exception {
        teacher();
        TeacherListBatchesActivity groups = start(TeacherListBatchesActivity.class, new Intent(), 2);
        // The create button on the groups list starts the create screen, and the intent it used is
        // reused here.
        groups.findViewById(R.id.createUsers).performClick();
        CreateStudentGroupActivity create = start(CreateStudentGroupActivity.class, started(groups, 2), 1);
        ((EditText) create.findViewById(R.id.organization)).setText("Class 4b");
        ((EditText) create.findViewById(R.id.count)).setText("3");
        create.findViewById(R.id.createUsers).performClick();

        // Generation gets the larger limit of 30; the screen then starts a view intent for the
        // cards.
        Intent cards = started(create, 30);
        CreationBatch group = await(Fi.get(UserBatchProcessObservable.class).fetchCreationBatches(teacher)).get(0);
        assertEquals("Class 4b", group.label);
        assertEquals(Intent.ACTION_VIEW, cards.getAction());
        // The content URI and the file below name the same path, user.batches/<group id>.pdf under
        // the app's files directory.
        assertEquals("content://de.dortevo.university.mobile.languageapplication/files/user.batches/" + group.id + ".pdf", cards.getDataString());
        assertTrue(pdf(new File(create.getFilesDir(), "user.batches/" + group.id + ".pdf")));
        List<CreationBatchUser> students = await(Fi.get(UserBatchProcessObservable.class).fetchCreationBatchUsers(group.id));
        assertEquals(3, students.size());
        for (CreationBatchUser student : students) {
            User user = await(Fi.get(UserObservable.class).fetch(student.userId));
            // The stored user id must match the backend account with the same username, which
            // shows the students were made on the backend.
            assertEquals("generated on the backend", user.userId, backend.account(user.username).userId);
            assertTrue("a QR code to sign in with", student.qrCode != null && !student.qrCode.isEmpty());
        }
    }

    @Test
    public void refusesCountsOutsideTheGroupLimit() {
        // A group of two students is made for the adding case further down.
        long id = group("Class 4b", "sam", "lea");
        CreateStudentGroupActivity create = start(CreateStudentGroupActivity.class, new Intent(), 1);
        List<String> shown = messages(create.getViewModel().messages);
        // Empty text, zero, one above the limit and non-numeric text each give the same message
        // with the limit 250.
        for (String count : new String[]{"", "0", "251", "two"}) {
            ((EditText) create.findViewById(R.id.count)).setText(count);
            create.findViewById(R.id.createUsers).performClick();
            idle(1);
        }
        // With the studentGroup extra, the screen adds to the existing group of two.
        CreateStudentGroupActivity add = start(CreateStudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 2);
        List<String> shownForGroup = messages(add.getViewModel().messages);
        ((EditText) add.findViewById(R.id.count)).setText("249");
        add.findViewById(R.id.createUsers).performClick();
        idle(1);

        String range = create.getString(R.string.teacher_create_users_count_incorrect, 250);
        assertEquals(List.of(range, range, range, range), shown);
        assertEquals(List.of(create.getString(R.string.teacher_create_users_count_incorrect_append, 248)), shownForGroup);
        // The progress layout stays hidden, so no refused count started generating.
        assertEquals("nothing is generated", View.GONE, create.findViewById(R.id.progressLayout).getVisibility());
    }
}
