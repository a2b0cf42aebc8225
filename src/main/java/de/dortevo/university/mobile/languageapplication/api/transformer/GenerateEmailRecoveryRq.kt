/*
 * Carries a username and recovery link as a JSON request body, written through Gson's toJson.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

import org.jalvavo.instancefactory.Fi

/**
 * Keep stops shrinking from stripping or renaming the private fields that Gson reads by
 * reflection.
 */
@Keep
class GenerateEmailRecoveryRq(
    @SerializedName("username") private val username: String,
    @SerializedName("recoveryLink") private val recoveryLink: String
) : Transformable {
    override fun getJsonString(dataEntity: DataEntity?): String =
        Fi.get(Gson::class.java).toJson(this)
}
