package de.dortevo.university.mobile.languageapplication.api.transformer

import androidx.annotation.Keep

import com.google.gson.Gson

import de.dortevo.university.mobile.languageapplication.data.dto.UserActivityFeedbackRequestData
import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

import org.jalvavo.instancefactory.Fi

@Keep
data class ActivityFeedbackRequest(
    val data: UserActivityFeedbackRequestData
) : Transformable {
    override fun getJsonString(dataEntity: DataEntity?): String {
        // Each event is copied with id set to null, so the caller's data keeps its ids and
        // only the serialized copy carries nulls.
        val eventsWithoutId = data.events.map {
            it.copy(id = null)
        }

        val updatedData = data.copy(events = eventsWithoutId)

        return Fi.get(Gson::class.java).toJson(updatedData)
    }
}
