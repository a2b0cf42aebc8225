/*
 * Wraps a correction id as a one-field JSON request body, written by Gson's toJson.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

import org.jalvavo.instancefactory.Fi

@Keep
data class GetMessageCorrectionRequest(
    @SerializedName("correctionId") val correctionId: Long
) : Transformable {
    /**
     * The key comes from SerializedName, so correctionId 42 is returned as {"correctionId":42}.
     */
    override fun getJsonString(dataEntity: DataEntity?): String {
        return Fi.get(Gson::class.java).toJson(this)
    }
}
