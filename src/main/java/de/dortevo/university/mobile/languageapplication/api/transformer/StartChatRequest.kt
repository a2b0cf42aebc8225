/*
 * Carries a course code and chapter id as a Gson-serialized JSON body.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

import kotlinx.serialization.Serializable

import org.jalvavo.instancefactory.Fi

@Keep
@Serializable
data class StartChatRequest(
    @SerializedName("courseCode") val courseCode: String,
    @SerializedName("chapterId") val chapterId: Long
) : Transformable {
    /**
     * For courseCode "A1" and chapterId 3 this returns {"courseCode":"A1","chapterId":3}, with the
     * Long written as a bare number.
     */
    override fun getJsonString(dataEntity: DataEntity?): String {
        return Fi.get(Gson::class.java).toJson(this)
    }
}
