/*
 * Bundles a permission request's granted flag with the requested permission names and their
 * request code, each in a final field.
 */
package de.dortevo.university.mobile.languageapplication.ui.common;

public final class RequestPermissions {
	public final boolean granted;
	public final String[] permissions;
	public final int requestCode;

	public RequestPermissions(final boolean granted, final String[] permissions, final int requestCode) {
		this.granted = granted;
		this.permissions = permissions;
		this.requestCode = requestCode;
	}
}
