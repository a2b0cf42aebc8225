/*
 * Builds a UserBatchResponse from a batch id, a status string and the generatedUsers array, with
 * each element parsed by GenerateUsersParser.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.UserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatchResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBatchResponseParser implements Parseable<UserBatchResponse> {
    @Override
    public UserBatchResponse parse(final JSONObject jsonObject) throws JSONException {
        // One parser instance is reused for every element.
        GenerateUsersParser itemParser = new GenerateUsersParser();

        // generatedUsers is required; an empty array gives an empty list.
        JSONArray array = jsonObject.getJSONArray("generatedUsers");
        List<UserBatch> items = new ArrayList<>();
        // Items keep the array order, and a JSONException from any element aborts the whole parse.
        for (int j = 0; j < array.length(); j ++) {
            UserBatch parsedItem = itemParser.parse(array.getJSONObject(j));

            items.add(parsedItem);
        }

        return new UserBatchResponse(
                jsonObject.getLong("batchId"),
                jsonObject.getString("status"),
                items
        );
    }
}
