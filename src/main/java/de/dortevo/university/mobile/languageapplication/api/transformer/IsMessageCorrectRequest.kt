/*
 * Wraps a message id as a one-field JSON request body, serialized with Gson.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

import org.jalvavo.instancefactory.Fi

@Keep
data class IsMessageCorrectRequest(
    @SerializedName("messageId") val messageId: Long
): Transformable {
    /**
     * Gson writes messageId under its SerializedName key, so id 7 becomes {"messageId":7}.
     */
    override fun getJsonString(dataEntity: DataEntity?): String {
        return Fi.get(Gson::class.java).toJson(this)
    }
}
