/*
 * Contract for a source of path strings tagged with a type label.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

public interface PathMapBuildable {

    String getType();
    Maybe<List<String>> generate();
}
