/*
 * Downloads game packs page by page and parses each pack into a GamePack. It writes two kinds of
 * cache entry: one JSON array per pack tag, and one combined document shaped like a single-page
 * server response. doFetchAll follows the server's page object until the last page, collecting
 * parsed packs, raw JSON text and per-tag arrays as it goes. Caching happens only after the loop,
 * so a failure on any page leaves the cache untouched. doFetchAllSingleTag reads one unpaged array
 * and writes only the per-tag entries. Both public entry points log failures and rethrow them.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.GamePackParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.GamePacksCao;
import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class GamePacksRao extends BaseRao {
    /**
     * Number of packs requested per page; it is appended to the URL as the last path segment.
     */
    private static final int PAGE_SIZE = 2;

    private final GamePacksCao gamePacksCao;

    /* instance */

    public GamePacksRao(
            final GamePacksCao gamePacksCao
    ) {
        this.gamePacksCao = gamePacksCao;
    }

    public GamePacksRao() {
        this(
                Fi.get(GamePacksCao.class)
        );
    }

    /* public */

    public List<GamePack> fetchAll(
            final String apiEndpointGamePacks
    ) throws Exception {
        try {
            return doFetchAll(
                    apiEndpointGamePacks
            );
        } catch (Exception e) {
            logException(e, "GamePacksRao::fetchAll");
            throw e;
        }
    }

    /* private */

    private List<GamePack> doFetchAll(
            final String apiEndPointGamePacks
    ) throws Exception {
        List<GamePack> list = new ArrayList<>();

        // Accumulates every pack's raw JSON across all pages; the closing bracket and a synthetic
        // page block are appended after the loop.
        StringBuilder allPacksString = new StringBuilder("{\"packs\":[");
        Map<String, JSONArray> packsByTagMap = new HashMap<>();

        // Stays 0 unless the server's last page reports totalElements, which is then copied into
        // the synthetic page block.
        int lastTotalElements = 0;
        int currentPage = 0;

        while (true) {
            // The page number and size are concatenated straight onto the endpoint, so the
            // endpoint must already end where the page number belongs; for page 0 and PAGE_SIZE 2
            // the suffix is 0/2.
            Request request = new Request.Builder()
                    .url(
                            apiEndPointGamePacks + currentPage + "/" + PAGE_SIZE
                    )
                    .build();

            Response response = getResponse(request);

            String pagedResponseString = getResponseString(response);
            JSONObject jsonObject = new JSONObject(pagedResponseString);
            JSONArray jsonArray = jsonObject.getJSONArray("packs");
            // Separates the previous page's last pack from this page's first one; within a page,
            // the commas come from the index check inside the loop.
            if (currentPage > 0) {
                allPacksString.append(
                        ","
                );

            }
            int i, l;

            for (i = 0, l = jsonArray.length(); i < l; i++) {
                GamePackParser mapParser = new GamePackParser();
                // parse one gamepack at json array
                JSONObject gamePackJsonObject = jsonArray.getJSONObject(
                        i
                );
                GamePack gamePack = mapParser.parse(
                        gamePackJsonObject
                );
                // add to list of all GamePacks
                list.add(
                        gamePack
                );
                // add json gamepack to json array
                allPacksString.append(
                        gamePackJsonObject
                );
                if (i < jsonArray.length() - 1) {
                    allPacksString.append(
                            ","
                    );
                }
                // organize gamepacks by tag
                JSONArray jsonArrayOfPacksWithCurrentTag;
                // Packs whose tag values are equal share one array; putting the array back is
                // harmless for an existing one and required for a newly created one.
                if (packsByTagMap.containsKey(gamePack.tag)) {
                    jsonArrayOfPacksWithCurrentTag = packsByTagMap.get(gamePack.tag);
                } else {
                    jsonArrayOfPacksWithCurrentTag = new JSONArray();
                }
                jsonArrayOfPacksWithCurrentTag.put(
                        gamePackJsonObject
                );
                packsByTagMap.put(
                        gamePack.tag,
                        jsonArrayOfPacksWithCurrentTag
                );
            }

            if (jsonObject.has("page")) {
                JSONObject pageObject = jsonObject.getJSONObject("page");
                // Continues while this page is not the last. With totalPages 3, pages 0 and 1 give
                // 1<3 and 2<3 and advance; page 2 gives 3<3, which is false, so totalElements is
                // recorded and the loop ends.
                if ((pageObject.getInt("number") + 1) < pageObject.getInt("totalPages")) {
                    currentPage++;
                } else {
                    lastTotalElements = pageObject.getInt("totalElements");
                    break;
                }
            } else {
                // A response without a page object is treated as a single page, which leaves
                // lastTotalElements at 0.
                break;
            }
        }

        // cache each gamepack tag separately
        cachePacksList(packsByTagMap);
        // complete the string to a single json object similar to the server response
        allPacksString.append(
                "]," +  // close json array
                        "\"page\": {" +
                        "\"size\": " + list.size() + "," +
                        "\"totalElements\": " + lastTotalElements + "," +
                        "\"totalPages\": 1," +
                        "\"number\": 0" +
                        "}" +
                        "}"
        );
        // cache the single json object
        gamePacksCao.cache(allPacksString.toString());
        return list;
    }


    /**
     * Entry point for endpoints that return a bare JSON array with no paging; failures are logged
     * with their own tag and rethrown.
     */
    public List<GamePack> fetchAllSingleTag(
            final String apiEndpointGamePacks
    ) throws Exception {
        try {
            return doFetchAllSingleTag(
                    apiEndpointGamePacks
            );
        } catch (Exception e) {
            logException(e, "GamePacksRao::fetchAllSingleTag");
            throw e;
        }
    }

    /* private */

    private List<GamePack> doFetchAllSingleTag(
            final String apiEndPointGamePacks
    ) throws Exception {
        List<GamePack> list = new ArrayList<>();
        Map<String, JSONArray> packsByTagMap = new HashMap<>();

        Request request = new Request.Builder()
                .url(
                        apiEndPointGamePacks
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        // Unlike the paged path, the body here must be a top-level array, not an object with a
        // packs field.
        JSONArray jsonArray = new JSONArray(responseString);
        int i, l;
        for (i = 0, l = jsonArray.length(); i < l; i++) {
            GamePackParser mapParser = new GamePackParser();
            // parse one gamepack at json array
            JSONObject gamePackJsonObject = jsonArray.getJSONObject(
                    i
            );
            GamePack gamePack = mapParser.parse(
                    gamePackJsonObject
            );
            // add to list of all GamePacks
            list.add(
                    gamePack
            );
            // organize gamepacks by tag
            JSONArray jsonArrayOfPacksWithCurrentTag;
            if (packsByTagMap.containsKey(gamePack.tag)) {
                jsonArrayOfPacksWithCurrentTag = packsByTagMap.get(gamePack.tag);
            } else {
                jsonArrayOfPacksWithCurrentTag = new JSONArray();
            }
            jsonArrayOfPacksWithCurrentTag.put(
                    gamePackJsonObject
            );
            packsByTagMap.put(
                    gamePack.tag,
                    jsonArrayOfPacksWithCurrentTag
            );
        }
        // cache each gamepack tag separately
        cachePacksList(packsByTagMap);
        // Only the per-tag entries are written here; the combined cache entry written by
        // doFetchAll is left as it was.
        return list;
    }

    /**
     * Writes each tag's array as its own cache entry, passing the array's JSON text with the tag
     * as the key; the HashMap's iteration order decides the write order.
     */
    private void cachePacksList(
            final Map<String, JSONArray> packsByTagMap
    ) {
        for (Map.Entry<String, JSONArray> entry : packsByTagMap.entrySet()) {
            gamePacksCao.cache(
                    entry.getValue().toString(),
                    entry.getKey()
            );
        }
    }
}
