/*
 * Builds {"ids":[...]} by placing the text from Collections.joinLongs between the brackets, so the
 * list format depends on that helper.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.tools.Collections;

import java.util.List;

public class PassSlideshowIds {

    public PassSlideshowIds() { }

    public String getJsonString(final List<Long> slideshowIds) {
        return "{\"ids\":[" + Collections.joinLongs(slideshowIds) + "]}";
    }

}
