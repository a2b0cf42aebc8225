/*
 * Gives the import screen's activity named access to its views. Each property calls `findViewById`
 * once, on first read, and caches the result, so the first read must happen after the layout is
 * set. Reading earlier caches null for the rest of the activity's life.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R

/**
 * Holds the activity only for the lazy lookups; the activity state and its `ui` object share one
 * lifetime.
 */
class TeacherImportBatchesUi(activity: TeacherImportBatchesActivity) {
    val buttonsContainer by lazy { activity.findViewById<LinearLayout>(R.id.buttonsContainer) }
    val contentTextView by lazy { activity.findViewById<TextView>(R.id.contentTextView) }
    val importComplete by lazy { activity.findViewById<ImageView>(R.id.importComplete) }
    val progressHeader by lazy { activity.findViewById<TextView>(R.id.progressHeader) }
    val progressCancel by lazy { activity.findViewById<Button>(R.id.progressCancel) }
    val progressAccept by lazy { activity.findViewById<Button>(R.id.progressAccept) }
    val progressIndicator by lazy { activity.findViewById<ProgressBar>(R.id.progressIndicator) }
    val progressPane by lazy { activity.findViewById<CoordinatorLayout>(R.id.progressPane) }
    val progressStatus by lazy { activity.findViewById<TextView>(R.id.progressStatus) }
    val recyclerView by lazy { activity.findViewById<RecyclerView>(R.id.recyclerView) }
    val retry by lazy { activity.findViewById<Button>(R.id.retry) }
    val scan by lazy { activity.findViewById<Button>(R.id.scan) }
    val separator by lazy { activity.findViewById<View>(R.id.separator) }
    val shareComplete by lazy { activity.findViewById<ImageView>(R.id.shareComplete) }
}
