/*
 * Holds lazily resolved views of the batches screen, looked up by id on the activity passed in, so
 * it can be created as a field before the layout is set.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import de.dortevo.university.mobile.languageapplication.R

class TeacherListBatchesUi(activity: TeacherListBatchesActivity) {

    /**
     * Inside these lazy blocks, activity means the constructor parameter, not this property.
     */
    val activity: View by lazy { activity.findViewById<View>(R.id.activity) }
    val createUsers: ExtendedFloatingActionButton by lazy { activity.findViewById<ExtendedFloatingActionButton>(R.id.createUsers) }
    val loading: ProgressBar by lazy { activity.findViewById<ProgressBar>(R.id.loading) }
    val recyclerView: RecyclerView by lazy { activity.findViewById<RecyclerView>(R.id.recyclerView) }
    val noGroupView: TextView by lazy { activity.findViewById<TextView>(R.id.noGroupView) }
}
