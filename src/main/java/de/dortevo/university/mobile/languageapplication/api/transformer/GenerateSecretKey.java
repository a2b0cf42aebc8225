/*
 * Always returns the fixed body with an empty description; the entity argument is not read.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

public class GenerateSecretKey implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        return "{\"description\":\"\"}";
    }

}
