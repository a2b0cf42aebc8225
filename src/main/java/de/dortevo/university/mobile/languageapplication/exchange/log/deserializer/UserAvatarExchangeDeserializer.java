/*
 * Builds a UserAvatarExchange from a JSON object. The object holds a user id, six numeric ids for
 * avatar, mini avatar and room bodies and representations, two id arrays and an update time. Every
 * key must be present, because an absent one leads to a NullPointerException, either at
 * get(...).asLong() or at the array size() calls.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarExchange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class is the deserializer for the user avatar exchange.
 *
 */
public class UserAvatarExchangeDeserializer implements Deserializable {
    @Override
    public UserAvatarExchange deserialize(final JsonNode node) throws NullPointerException {

        final String userId = node.get("user_id").asText();
        // Each id is read with asLong, so a null or non-numeric value becomes 0 instead of
        // failing.
        final long avatarBody = node.get("avatar_body").asLong();
        final long miniAvatarBody = node.get("mini_avatar_body").asLong();
        final long roomBody = node.get("room_body").asLong();
        final long avatarRepresentation = node.get("avatar_representation").asLong();
        final long miniAvatarRepresentation = node.get("mini_avatar_representation").asLong();
        final long roomRepresentation = node.get("room_representation").asLong();
        final List<Long> dressed = new ArrayList<>();
        final List<Long> purchased = new ArrayList<>();

        final JsonNode dressedNode = node.get("dressed");
        final JsonNode purchasedNode = node.get("purchased");

        // Elements are copied in array order; for example, [3, 7] gives dressed = [3L, 7L]. A
        // non-array value has size 0 and leaves the list empty.
        for(int index = 0; index < dressedNode.size(); index++) {
            dressed.add(dressedNode.get(index).asLong());
        }

        for(int index = 0; index < purchasedNode.size(); index++) {
            purchased.add(purchasedNode.get(index).asLong());
        }

        // latest_update is epoch milliseconds, turned into a Date through the default Calendar.
        final Calendar latestUpdateCalendar = Calendar.getInstance();
        latestUpdateCalendar.setTimeInMillis(node.get("latest_update").asLong());
        Date latestUpdate = latestUpdateCalendar.getTime();

        return new UserAvatarExchange(userId, avatarBody, miniAvatarBody, roomBody, avatarRepresentation, miniAvatarRepresentation, roomRepresentation, dressed, purchased, latestUpdate);
    }
}
