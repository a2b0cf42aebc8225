/*
 * Immutable pair of a URL string and the content string that goes with it.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class GenericRaoResult implements DataEntity {
    public final String url;
    public final String content;

    public GenericRaoResult(final String url, final String content) {
        this.url = url;
        this.content = content;
    }
}
