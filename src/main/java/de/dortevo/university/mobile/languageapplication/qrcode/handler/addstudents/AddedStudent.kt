/*
 * Pairs a Student with an authentication code so the pair can travel in an Android Parcel or
 * through Java serialization. writeToParcel writes the student and then the code, and the Parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents

import android.os.Parcel
import android.os.Parcelable
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student

data class AddedStudent(
        val student: Student,
        val authenticationCode: String
) :
        Parcelable, java.io.Serializable {
        /**
         * The non-null assertions make a parcel that lacks either value throw rather than build a
         * half-filled object.
         */
        constructor(parcel: Parcel) : this(
            parcel.readParcelable<Student>(Student::class.java.classLoader)!!,
            parcel.readString()!!
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeParcelable(student, flags)
                parcel.writeString(authenticationCode)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<AddedStudent> {
                override fun createFromParcel(parcel: Parcel): AddedStudent {
                        return AddedStudent(parcel)
                }

                override fun newArray(size: Int): Array<AddedStudent?> {
                        return arrayOfNulls(size)
                }
        }
}
