/*
 * When run, reads a map that may hold "message" and "label" ParameterizedMessage entries and
 * passes both texts to errorWithAction on the activity's decor view.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class ErrorWithActionRunnable(private val item: Any,private val onScreenInformation: OnScreenInformation,private val composeActivity: BaseComposeActivity) : Runnable {
    override fun run() {
        val params:Map<String,Any> = item as Map<String, Any>
        // A missing or null key becomes an empty string, so a map holding only "message" shows
        // that text with an empty label.
        onScreenInformation.errorWithAction(composeActivity.decorView, if(params["message"]!= null){(params["message"] as ParameterizedMessage).message}else{""},
            if(params["label"] != null){(params["label"] as ParameterizedMessage).message}else{""})

    }

}
