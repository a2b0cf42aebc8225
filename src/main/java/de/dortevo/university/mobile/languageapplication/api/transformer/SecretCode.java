/*
 * Wraps the entity's authenticationKey in a SecretCodeP and serialises it with the Gson returned
 * by Fi.get(Gson.class). The output field names follow SecretCodeP's serialisation rather than
 * being written out here.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer;

import com.google.gson.Gson;

import de.dortevo.university.mobile.languageapplication.api.transformer.parser.SecretCodeP;
import de.dortevo.university.mobile.languageapplication.data.entity.AuthenticationKey;
import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import org.jalvavo.instancefactory.Fi;

public class SecretCode implements Transformable {

    @Override
    public String getJsonString(DataEntity data) throws ClassCastException {
        AuthenticationKey key = (AuthenticationKey)data;

        SecretCodeP secretCodeP = new SecretCodeP(key.authenticationKey);

        return Fi.get(Gson.class).toJson(secretCodeP);
    }

}
