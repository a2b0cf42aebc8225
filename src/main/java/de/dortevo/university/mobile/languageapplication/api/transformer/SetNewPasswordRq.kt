/*
 * Packs a new password and its reset code into a JSON request body via Gson.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

import org.jalvavo.instancefactory.Fi

@Keep
data class SetNewPasswordRq(
    @SerializedName("password") val password: String,
    @SerializedName("resetPasswordCode") val resetPasswordCode: String
) : Transformable {
    /**
     * Both fields are written as JSON strings under the SerializedName keys password and
     * resetPasswordCode.
     */
    override fun getJsonString(dataEntity: DataEntity?): String =
        Fi.get(Gson::class.java).toJson(this)
}
