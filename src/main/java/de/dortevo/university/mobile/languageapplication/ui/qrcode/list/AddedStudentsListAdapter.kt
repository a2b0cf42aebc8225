package de.dortevo.university.mobile.languageapplication.ui.qrcode.list

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student

/**
 * This adapter represents a list which is used to show the
 * list of students that have been added
 */
@SuppressLint("NotifyDataSetChanged")
class AddedStudentsListAdapter() :
    RecyclerView.Adapter<AddedStudentsListAdapter.ViewHolder>() {

    /**
     * creates the views for the [studentList] list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent only
        // supplies layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_view_item_added_student, parent, false)
        return ViewHolder(view)
    }

    /**
     * [studentList] has all students who have been added to this [AddedStudentsListAdapter]
     */
    private val studentList = mutableListOf<Student>()

    /**
     * @return the number of [Student]s added to this [AddedStudentsListAdapter]
     */
    override fun getItemCount(): Int = studentList.size

    /**
     * Binds data for each [Student] list item at position [position] of [studentList] list
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = studentList[position]
        holder.studentName.text = item.name
        // Both branches set the image, so a recycled view never keeps the previous student's
        // picture.
        if (item.avatar != null) {
            holder.studentImage.setImageBitmap(item.avatar)
        } else {
            // Students without an avatar bitmap get the default drawable.
            holder.studentImage.setImageResource(R.drawable.ic_dolphin_avatar)
        }
    }

    /**
     * Add new student item to the [studentList] list
     */
    fun addStudent(student: Student) {
        studentList.add(student)
        // The student is appended at the end, so its index is size - 1; for example, the third
        // student is inserted at position 2.
        notifyItemInserted(studentList.size - 1)
    }

    /**
     * Replace the content of [studentList] with the given students
     */
    fun setStudents(previouslyAddedList: List<Student>) {
        // Clearing first makes this a replacement, not an append; an empty list leaves the adapter
        // empty.
        studentList.clear()
        studentList.addAll(previouslyAddedList)
        // Any item may have changed, so the whole list is refreshed instead of sending per-item
        // notifications.
        notifyDataSetChanged()
    }

    /**
     * Removes student item from the list
     *
     * [position] : position of item to be removed
     */
    private fun removeStudent(position: Int) {
        studentList.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Class to find and store views for UI binding
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Text view to display the student name for this position
         */
        val studentName: TextView = itemView.findViewById(R.id.studentName)
        val studentImage: ImageView = itemView.findViewById(R.id.studentImage)
    }
}
