/*
 * Classifies chapters by section string and index, and filters them by publishing status.
 * statusesToAccept admits only published content, while statusesToAcceptAll also admits QA and
 * editing.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;

import java.util.Arrays;
import java.util.List;

public class Chapters {
  /**
   * A chapter with this index counts as a test whatever its section.
   */
  public static final int TEST_INDEX = 11;
  public static final String SECTION_LEARNING_PATH = "LEARNING_PATH";
  public static final String SECTION_TEST = "TEST";
  public static final String SECTION_SUBJECT_AUDIO_BOOKS = "SUBJECT_AUDIO_BOOKS";
  public static final String SECTION_REFRESH_SKILLS = "REFRESH_SKILLS";
  public static final String METHOD_AUDIOBOOK = "AUDIOBOOK";
  public static final List<String> statusesToAccept = Arrays.asList(
      Content.STATUS_PUBLISHED
  );
  public static final List<String> statusesToAcceptAll = Arrays.asList(
      Content.STATUS_PUBLISHED,
      Content.STATUS_QA,
      Content.STATUS_EDITING
  );

  private Chapters() {
  }

  /**
   * Null gives false; matching is exact and case-sensitive against the list.
   */
  public static boolean shallAccept(String status) {
    return status != null && statusesToAccept.indexOf(status) != -1;
  }

  public static boolean shallAcceptAll(String status) {
    return status != null && statusesToAcceptAll.indexOf(status) != -1;
  }

  /**
   * The test check runs first, so a chapter at TEST_INDEX with section LEARNING_PATH is a test,
   * not a learning path; a null chapter throws.
   */
  public static boolean isChapterLearningPath(Chapter chapter) {
    return !isChapterTest(chapter)
        &&
        (chapter.section != null && chapter.section.equals(SECTION_LEARNING_PATH));
  }

  public static boolean isChapterTest(Chapter chapter) {
    return chapter.index == Chapters.TEST_INDEX
        ||
        (chapter.section != null && chapter.section.equals(SECTION_TEST));
  }

  public static boolean isChapterAudioBook(Chapter chapter) {
    return chapter.section != null && chapter.section.equals(SECTION_SUBJECT_AUDIO_BOOKS);
  }

  public static boolean isChapterRefreshSkill(Chapter chapter) {
    return chapter.section != null && chapter.section.equals(SECTION_REFRESH_SKILLS);
  }
}
