package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Entry of the student scan: hands the batch collection on to the scan screen.
 */
class TeacherStudentScanCoordinatorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, TeacherStudentScanActivity::class.java).putExtras(intent))
        finish()
    }
}
