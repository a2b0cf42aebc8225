/*
 * Aggregates the file sizes of cleanup candidates into per-language totals plus one grand total.
 * The display strings come from Assets.humanReadableFileSize.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.CleanupItem;
import de.dortevo.university.mobile.languageapplication.data.entity.CleanupSummaryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cleanups {
  public static final String TYPE_AUDIO = "audio";
  public static final String TYPE_CONTENT = "content";
  public static final String TYPE_IMAGE = "image";
  public static final String TYPE_DOCUMENT = "document";
  public static final String TYPE_UNDEFINED = "undefined";
  public static final String TYPE_CONSUMER_KIT_WRAPPER = "consumerKitWrapper";
  public static final String TYPE_AVATAR_OFFLINE_BUNDLE = "avatarOfflineBundle";

  private Cleanups() {
  }

  /**
   * Returns one item per distinct language in HashMap order, which is unspecified, then a final
   * item with a null language holding the overall total. Empty input yields only the total, "0 B".
   * A null language is a valid map key, and its entry then looks like the total entry by language
   * alone.
   */
  public static List<CleanupSummaryItem> summarize(List<CleanupItem> items) {
    Map<String, CleanupSummaryItem> summaryByLanguage = new HashMap<>();
    List<CleanupSummaryItem> summary = new ArrayList<>();
    long totalSize = 0;

    for (CleanupItem cleanupItem : items) {
      // File.length() returns 0 for a missing file, so such items add nothing.
      totalSize += cleanupItem.file.length();

      String language = cleanupItem.language;

      if (summaryByLanguage.containsKey(language)) {
        // A new summary item replaces the old one. Example: two "de" files of 600 and 700 bytes
        // give 1300, shown as "1.3 KB".
        long fileSize = summaryByLanguage.get(language).fileSize + cleanupItem.file.length();
        String humanReadableSize = Assets.humanReadableFileSize(fileSize);
        CleanupSummaryItem cleanupSummaryItem = new CleanupSummaryItem(fileSize, humanReadableSize, language);

        summaryByLanguage.put(language, cleanupSummaryItem);
      } else {
        CleanupSummaryItem cleanupSummaryItem = new CleanupSummaryItem(cleanupItem.file.length(), Assets.humanReadableFileSize(cleanupItem.file.length()), language);

        summaryByLanguage.put(language, cleanupSummaryItem);
      }
    }

    summary.addAll(summaryByLanguage.values());
    summary.add(new CleanupSummaryItem(totalSize, Assets.humanReadableFileSize(totalSize), null));

    return summary;
  }
}
