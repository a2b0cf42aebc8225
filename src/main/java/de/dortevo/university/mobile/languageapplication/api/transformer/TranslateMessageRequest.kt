/*
 * Holds the message id for a translate request and serializes itself to JSON with the Gson
 * returned by Fi.get; the dataEntity argument is ignored, so the output depends only on messageId.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

import org.jalvavo.instancefactory.Fi

data class TranslateMessageRequest(
    @SerializedName("messageId")
    val messageId: Long,
) : Transformable {
    override fun getJsonString(dataEntity: DataEntity?): String =
        Fi.get(Gson::class.java).toJson(this)
}
