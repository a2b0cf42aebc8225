/*
 * Package-private contract for turning a DataEntity into a JSON request body string;
 * implementations that cast the entity throw ClassCastException when given the wrong type.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

interface Transformable {

    String getJsonString(DataEntity data) throws ClassCastException ;

}
