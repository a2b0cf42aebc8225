/*
 * Exercises the edit screen on a group made by TeacherTestCase.group. Renaming from the group
 * screen's menu saves the new label and removes the group's cards PDF. Saving a blank name makes
 * the list and the group screen show the group by its id. Each save is followed by a wait for the
 * edit screen to finish before anything stored is checked.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage;

import android.content.Intent;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.StudentGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.TeacherTestCase;
import de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.TeacherListBatchesActivity;
import java.io.File;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The teacher renames a group from the group's menu; its QR cards are made again with the new name. */
public class EditStudentGroupActivityTest extends TeacherTestCase {

    @Test
    public void renamesTheGroupAndDropsItsOldQrCards() throws Exception {
        long id = group("Class 4b", "sam");
        StudentGroupActivity group = start(StudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 1);
        // This is the file where the group screen writes the group's cards.
        File cards = new File(group.getFilesDir(), "user.batches/" + id + ".pdf");
        assertTrue(until(30, () -> Screen.read(group).contains("sam")));
        // Checked before editing, so that the file's absence at the end is due to the rename.
        assertTrue(pdf(cards));
        menu(group, R.string.teacher_menu_edit_group);

        // The menu item starts the edit screen, and the intent it used is passed on.
        EditStudentGroupActivity edit = start(EditStudentGroupActivity.class, started(group, 2), 1);
        EditText name = edit.findViewById(R.id.groupNameEditText);
        // The field is filled from the stored group; the new name is typed only once the old one
        // has loaded.
        assertTrue(until(30, () -> name.getText().toString().equals("Class 4b")));
        name.setText("Class 5a");
        edit.findViewById(R.id.saveGroup).performClick();

        assertTrue("saving closes the screen", until(30, edit::isFinishing));
        // Index 0 is this group, because the teacher owns no other.
        assertEquals("Class 5a", await(Fi.get(UserBatchProcessObservable.class).fetchCreationBatches(teacher)).get(0).label);
        assertFalse(cards.exists());
    }

    @Test
    public void aGroupWithoutANameIsShownByItsNumber() {
        long id = group("Class 4b", "sam");
        EditStudentGroupActivity edit = start(EditStudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 1);
        EditText name = edit.findViewById(R.id.groupNameEditText);
        assertTrue(until(30, () -> name.getText().length() > 0));
        // A single space counts as no name.
        name.setText(" ");
        edit.findViewById(R.id.saveGroup).performClick();
        assertTrue(until(30, edit::isFinishing));

        TeacherListBatchesActivity groups = start(TeacherListBatchesActivity.class, new Intent(), 2);
        // The list shows the unlabelled title with the id and the count 1 (sam). The wait's result
        // is ignored so that the assertion can report the screen text.
        until(30, () -> Screen.read(groups).contains(edit.getString(R.string.teacher_list_item_title_unlabelled, String.valueOf(id), 1)));
        assertTrue(Screen.text(groups), Screen.read(groups).contains(edit.getString(R.string.teacher_list_item_title_unlabelled, String.valueOf(id), 1)));
        StudentGroupActivity group = start(StudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 1);
        // The group screen uses the compact unlabelled title, which takes only the id.
        assertTrue(until(30, () -> Screen.read(group).contains(edit.getString(R.string.teacher_list_item_title_unlabelled_compact, String.valueOf(id)))));
    }
}
