/*
 * Final fields holding a group's index, its localizable title, a method string and an icon URL,
 * all set once by the constructor.
 */
package de.dortevo.university.mobile.languageapplication.ui.publishable;

@SuppressWarnings("WeakerAccess")
public class ContentUnitGroup {

    public final int index;
    public final ParameterizedMessage title;
    public final String method;
    public final String iconUrl;

    public ContentUnitGroup(int index, ParameterizedMessage title, String method, String iconUrl) {
        this.index = index;
        this.title = title;
        this.method = method;
        this.iconUrl = iconUrl;
    }
}
