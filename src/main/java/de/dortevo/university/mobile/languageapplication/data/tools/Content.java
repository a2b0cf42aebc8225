/*
 * Status strings that Chapters and ContentUnits use to decide which content states are accepted.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public final class Content {
  public static final String STATUS_PUBLISHED = "PUBLISHED";
  public static final String STATUS_QA = "QA";
  public static final String STATUS_EDITING = "EDITING";

  private Content() {
  }
}
