/*
 * Pairs the mesh settings with the list of whitelist entries in final fields, storing both
 * references exactly as passed to the constructor.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;

import java.util.List;

public class Configuration {
    public final MeshSettings settings;
    public final List<MeshWhitelist> whitelisted;

    public Configuration(final MeshSettings settings, final List<MeshWhitelist> whitelisted) {
        this.settings = settings;
        this.whitelisted = whitelisted;
    }
}
