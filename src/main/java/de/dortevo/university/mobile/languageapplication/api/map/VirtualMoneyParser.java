/*
 * Pairs the balance field, read as a double, with the user id given at construction to make a
 * VirtualMoney.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualMoneyParser implements Parseable<VirtualMoney> {
    /**
     * Not in the JSON; supplied by the caller.
     */
    private final String userId;

    public VirtualMoneyParser(final String userId) {
        this.userId = userId;
    }

    @Override
    public VirtualMoney parse(final JSONObject jsonObject) throws JSONException {
        return new VirtualMoney(
                userId,
                jsonObject.getDouble("balance")
        );
    }
}
