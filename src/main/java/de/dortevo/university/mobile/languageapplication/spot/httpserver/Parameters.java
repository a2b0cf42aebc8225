/*
 * Holds the parameters matched for one request in a mutable map that handlers read directly
 * through the get field.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import java.util.HashMap;
import java.util.Map;

public final class Parameters {
    public final Map<String, String> get;

    public Parameters() {
        this.get = new HashMap<>();
    }

    public void clear() {
        get.clear();
    }
}
