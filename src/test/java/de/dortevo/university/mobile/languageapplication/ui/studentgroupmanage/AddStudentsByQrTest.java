/*
 * Makes one student on the backend through the create screen, reads that student's QR code from
 * the stored group, and feeds the code to the scan screen as if the camera had read it. The scan
 * screen must list the student and then return RESULT_OK with an addedStudents list holding that
 * student's id and code. Two create screens are used: the first only generates the student, and
 * the second reaches the scan screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents.AddedStudent;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.TeacherTestCase;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A student the backend generated joins a new group when the teacher scans the student's QR code. */
public class AddStudentsByQrTest extends TeacherTestCase {

    @Test
    public void scanningAGeneratedStudentsCodeAddsTheStudentToTheGroupScreen() {
        teacher();
        // A count of 1 makes one student; the screen starting its next activity, waited for with a
        // limit of 30, marks the end of generation.
        CreateStudentGroupActivity generate = start(CreateStudentGroupActivity.class, new Intent(), 1);
        ((EditText) generate.findViewById(R.id.count)).setText("1");
        generate.findViewById(R.id.createUsers).performClick();
        started(generate, 30);
        // The teacher owns only this group, so index 0 is it, and its only user is the generated
        // student.
        CreationBatch group = await(Fi.get(UserBatchProcessObservable.class).fetchCreationBatches(teacher)).get(0);
        CreationBatchUser generated = await(Fi.get(UserBatchProcessObservable.class).fetchCreationBatchUsers(group.id)).get(0);

        CreateStudentGroupActivity create = start(CreateStudentGroupActivity.class, new Intent(), 1);
        // An empty list of existing users makes the create screen start the scan screen, whose
        // intent started returns.
        create.getViewModel().addExistingUsers(List.of());
        QrCodeScanActivity scan = start(QrCodeScanActivity.class, started(create, 2), 1);
        // The code goes straight to the view model, with no camera involved.
        scan.getViewModel().processQrCode(generated.qrCode);
        // A single row in the added list means the code was accepted.
        assertTrue("the scanned student is listed", until(30, () ->
                ((RecyclerView) scan.findViewById(R.id.addedStudentsRecyclerView)).getAdapter().getItemCount() == 1));
        scan.findViewById(R.id.finishScanButton).performClick();
        // Finishing sets the activity result, and idle(1) lets that happen before the result is
        // read.
        idle(1);

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The students come back as a serializable list under addedStudents, with AddedStudent
        // elements.
        List<?> added = (List<?>) shadowOf(scan).getResultIntent().getSerializableExtra("addedStudents");
        assertEquals(1, added.size());
        assertEquals(generated.userId, ((AddedStudent) added.get(0)).getStudent().getUserId());
        assertEquals(generated.qrCode, ((AddedStudent) added.get(0)).getAuthenticationCode());
    }
}
