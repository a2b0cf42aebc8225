package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent
import java.io.Serializable
import java.util.Date

/**
 * One student of a group as the teacher screens show it. The events are runtime state only and
 * are not written to a Parcel; lists of scanned students travel between screens as Serializable
 * extras, which leave out the avatar and the events.
 */
data class Student(
        val userId: String,
        val name: String,
        val createdDataBatch: Date,
        val color: Int,
        @Transient var avatar: Bitmap? = null,
        val nickName: String? = null,
        var isUpdatedNow: Boolean = false,
        @Transient var clientEvent: ClientEvent? = null,
        @Transient var scoreLogCompleteEvent: ScoreLogCompleteEvent? = null
) : Parcelable, Serializable {

        constructor(parcel: Parcel) : this(
                parcel.readString()!!,
                parcel.readString()!!,
                Date(parcel.readLong()),
                parcel.readInt(),
                parcel.readParcelable<Bitmap>(Bitmap::class.java.classLoader),
                parcel.readString(),
                parcel.readInt() == 1
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(userId)
                parcel.writeString(name)
                parcel.writeLong(createdDataBatch.time)
                parcel.writeInt(color)
                parcel.writeParcelable(avatar, flags)
                parcel.writeString(nickName)
                parcel.writeInt(if (isUpdatedNow) 1 else 0)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<Student> {
                override fun createFromParcel(parcel: Parcel): Student {
                        return Student(parcel)
                }

                override fun newArray(size: Int): Array<Student?> {
                        return arrayOfNulls(size)
                }
        }
}
