/*
 * Constants only: a library name, release tags, an item limit and activation action names used
 * with consumer kit wrapper libraries.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public class ConsumerKitWrapperLibraries {
  public static final String LIBRARY = "consumerkit";
  public static final String TAG_PRODUCTION = "production";
  public static final String TAG_PREVIEW = "preview";
  public static final String TAG_EXPERIMENTAL = "experimental";
  public static final int MAX_ITEMS = 100;
  public static final String ACTION_ACTIVATE = "activate";
  public static final String ACTION_DEACTIVATE = "deactivate";

  private ConsumerKitWrapperLibraries() {
  }
}
