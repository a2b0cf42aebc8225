/*
 * Posts a list of slideshow ids to an endpoint and reads back the progression type of each id,
 * returning one SlideshowType per entry. The raw reply is also handed to SlideshowTypeCao together
 * with the current time in milliseconds. The no-argument constructor resolves that cache object
 * through Fi.get, while the other constructor lets a caller supply it.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.transformer.PassSlideshowIds;
import de.dortevo.university.mobile.languageapplication.cache.cao.SlideshowTypeCao;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class SlideshowTypeRao extends BaseRao {
    private final SlideshowTypeCao slideshowTypeCao;

    public SlideshowTypeRao(SlideshowTypeCao slideshowTypeCao) {
        super();

        this.slideshowTypeCao = slideshowTypeCao;
    }

    public SlideshowTypeRao() {
        this(Fi.get(SlideshowTypeCao.class));
    }

    public List<SlideshowType> fetchAll(final String apiEndpointSlideshowTypes, final User user, final List<Long> slideshowIds) throws Exception {
        try {
            return doFetchAll(apiEndpointSlideshowTypes, user, slideshowIds);
        } catch (Exception e) {
            logException(e, "SlideshowTypeRao::fetchAll");

            throw e;
        }
    }

    /**
     * The body is the JSON string that PassSlideshowIds builds from slideshowIds. It is sent as
     * UTF-8 application/json along with the user's bearer token.
     */
    private List<SlideshowType> doFetchAll(final String apiEndpointSlideshowTypes, final User user, final List<Long> slideshowIds) throws Exception {
        Request request = new Request.Builder()
            .url(Hal.safe(apiEndpointSlideshowTypes))
            .addHeader("Authorization", "Bearer " + user.accessToken)
            .post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    new PassSlideshowIds().getJsonString(slideshowIds)
                )
            )
            .build();
        String response = getResponseString(getResponse(request));

        // idToProgressionTypeMap is read before caching, so a reply without that map throws here
        // and is never cached. A reply that has the map is cached whole, even if a later key then
        // fails Long.parseLong.
        JSONObject idToProgressionTypeMapObject = new JSONObject(response).getJSONObject("idToProgressionTypeMap");

        slideshowTypeCao.cache(response, new Date().getTime());

        List<SlideshowType> slideshowTypes = new ArrayList<>();

        Iterator<String> keys = idToProgressionTypeMapObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each key is a slideshow id and its value is the progression type string. For
            // example, {"7": "x"} becomes SlideshowType(7, "x"). A non-string value makes
            // getString throw.
            String progressionType = idToProgressionTypeMapObject.getString(key);

            slideshowTypes.add(
                new SlideshowType(
                    Long.parseLong(key),
                    progressionType
                )
            );
        }

        return slideshowTypes;
    }

}
