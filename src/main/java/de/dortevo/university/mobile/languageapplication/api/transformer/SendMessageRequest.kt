/*
 * Carries a chat id and message text as a Gson-serialized JSON body.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

import kotlinx.serialization.Serializable

import org.jalvavo.instancefactory.Fi

/**
 * The kotlinx serializer uses property names, which match the SerializedName keys, so both
 * serializers emit chatId and message.
 */
@Keep
@Serializable
data class SendMessageRequest(
    @SerializedName("chatId") val chatId: Long,
    @SerializedName("message") val message: String
) : Transformable {
    override fun getJsonString(dataEntity: DataEntity?): String {
        return Fi.get(Gson::class.java).toJson(this)
    }
}
