/*
 * Builds and checks the string key/value map a peer advertises so that other instances of the
 * application can recognise it. generateServiceTxtMap writes fixed identity entries, a random id
 * and any caller-supplied extras. validateServiceTxtMap accepts a map only if those identity
 * entries carry the expected values and the available flag is "true".
 */
package de.dortevo.university.mobile.languageapplication.mesh.tools;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServiceTxtMap {
    public static final String SERVICE_CLIENT_KEY = "client";
    public static final String SERVICE_CLIENT_VALUE = "Dortevo Language Application";

    public static final String SERVICE_AVAILABLE_KEY = "available";
    public static final String SERVICE_CLIENT_ID_KEY = "client_id";
    public static final String SERVICE_CLIENT_ID_VALUE = "de.dortevo.university.mobile.languageapplication";

    public static final String SERVICE_USAGE_KEY = "usage";
    public static final String SERVICE_USAGE_VALUE = "Mesh Connection";

    /**
     * generateServiceTxtMap fills this key with a new random UUID string on every call, and
     * validation only checks that the key exists.
     */
    public static final String SERVICE_CURRENT_MAC_ADDRESS_KEY = "current_mac_address";

    public static final String SERVICE_MORE_KEY = "more";

    private ServiceTxtMap() {

    }

    public static Map<String, String> generateServiceTxtMap(final Map<String, String> anotherServiceTxtMap) {
        return new HashMap<String, String>() {{
            put(SERVICE_CLIENT_KEY, SERVICE_CLIENT_VALUE);
            put(SERVICE_CLIENT_ID_KEY, SERVICE_CLIENT_ID_VALUE);
            put(SERVICE_USAGE_KEY, SERVICE_USAGE_VALUE);
            put(SERVICE_CURRENT_MAC_ADDRESS_KEY, UUID.randomUUID().toString());

            // Caller entries go in after the identity entries, so they can replace client,
            // client_id, usage and the UUID; a null map adds nothing.
            if (anotherServiceTxtMap != null) {
                this.putAll(anotherServiceTxtMap);
            }

            // Written after putAll, so an extra map holding available=false still ends up with
            // "true" here.
            put(SERVICE_AVAILABLE_KEY, "true");

            put(SERVICE_MORE_KEY, "hope there was any");
        }};
    }

    public static boolean validateServiceTxtMap(final Map<String, String> anyServiceTxtMap) {
        try {
            return
                    anyServiceTxtMap.containsKey(SERVICE_CLIENT_KEY) &&
                            anyServiceTxtMap.containsKey(SERVICE_CLIENT_ID_KEY) &&
                            anyServiceTxtMap.containsKey(SERVICE_USAGE_KEY) &&
                            anyServiceTxtMap.containsKey(SERVICE_CURRENT_MAC_ADDRESS_KEY) &&
                            anyServiceTxtMap.containsKey(SERVICE_AVAILABLE_KEY) &&
                            anyServiceTxtMap.get(SERVICE_CLIENT_KEY).equals(SERVICE_CLIENT_VALUE) &&
                            anyServiceTxtMap.get(SERVICE_CLIENT_ID_KEY).equals(SERVICE_CLIENT_ID_VALUE) &&
                            anyServiceTxtMap.get(SERVICE_USAGE_KEY).equals(SERVICE_USAGE_VALUE) &&
                            anyServiceTxtMap.get(SERVICE_AVAILABLE_KEY).equals("true");
        } catch (Exception ex) {
            // A null map, or a required key mapped to null, throws inside the chain and is
            // reported as invalid instead of propagating.
            return false;
        }
    }
}
