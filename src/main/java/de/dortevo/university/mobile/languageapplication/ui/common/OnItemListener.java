/*
 * Callback that is handed one item of type T by its caller.
 */
package de.dortevo.university.mobile.languageapplication.ui.common;

public interface OnItemListener<T> {
	void onItem(final T item);
}
