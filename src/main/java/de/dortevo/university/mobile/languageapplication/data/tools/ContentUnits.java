/*
 * Predicates over ContentUnit. They cover status acceptance, using the same lists as Chapters, and
 * whether both content URLs are present. They also tell the kind: storyline or consumer kit by
 * whether slideshowId is set, and AI by a non-empty initial question. getBasicKeywords joins
 * untyped keywords into one display string, with a different separator for right-to-left course
 * languages.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContentUnits {
  /**
   * The two values of the wrapper-versus-native flag: true means wrapper, false means native.
   */
  public static final boolean CONSUMER_KIT_WRAPPER = true;
  public static final boolean CONSUMER_KIT_NATIVE = false;
  public static final String METHOD_TEST = "TEST";
  public static final String METHOD_LESSON = "LESSON";
  public static final String METHOD_GAME = "GAME";
  public static final List<String> statusesToAccept = Arrays.asList(
    Content.STATUS_PUBLISHED
  );
  public static final List<String> statusesToAcceptAll = Arrays.asList(
    Content.STATUS_PUBLISHED,
    Content.STATUS_QA,
    Content.STATUS_EDITING
  );

  private ContentUnits() {
  }

  public static boolean shallAccept(String status) {
    return status != null && statusesToAccept.indexOf(status) != -1;
  }

  public static boolean shallAcceptAll(String status) {
    return status != null && statusesToAcceptAll.indexOf(status) != -1;
  }

  /**
   * A null unit is not invalid; a unit is invalid when either URL is null or only whitespace.
   */
  public static boolean isInvalid(ContentUnit c) {
    return c != null &&
      (
        c.contentUrl == null ||
        c.zippedContentUrl == null ||
        c.contentUrl.trim().length() == 0 ||
        c.zippedContentUrl.trim().length() == 0
      );
  }

  /**
   * Unlike the other checks, there is no null guard here: a null unit or method throws.
   */
  public static boolean isTest(ContentUnit c) {
    return c.method.equals(ContentUnits.METHOD_TEST);
  }

  /**
   * For a non-null unit, storyline and consumer kit are exact complements; null is neither.
   */
  public static boolean isStoryline(ContentUnit c) {
    return c != null && c.slideshowId == null;
  }

  public static boolean isConsumerKit(ContentUnit c) {
    return c != null && c.slideshowId != null;
  }

  public static boolean isAi(ContentUnit c) {
    return c != null && c.aiInitialQuestion != null && !c.aiInitialQuestion.isEmpty();
  }

  public static boolean hasKeywords(ContentUnit c) {
    return c != null && c.keywords != null && c.keywords.size() > 0;
  }

  public static boolean hasPreviewImage(ContentUnit c) {
    return c != null && c.previewImageId != null;
  }

  /**
   * Only keywords with a null type count, and each value is trimmed. Example: values "a " and " b"
   * give "a, b", or are joined with the Arabic comma U+060C for right-to-left course languages. An
   * empty list gives ""; a null list throws.
   */
  public static String getBasicKeywords(ContentUnit c, String currentCourseLanguage) {
    List<String> basicKeywords = new ArrayList<>();

    for (Keyword keyword : c.keywords) {
      if (keyword.type != null) {
        continue;
      }

      basicKeywords.add(keyword.value.trim());
    }

    return Languages.isRTLCourseLanguage(currentCourseLanguage)
      ? String.join("\u060c ", basicKeywords)
      : String.join(", ", basicKeywords);
  }
}
