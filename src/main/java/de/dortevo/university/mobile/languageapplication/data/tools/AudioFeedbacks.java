/*
 * Serializes a list of normalized audio feedback entries into a JSON array string. It fills a
 * fixed per-item template and joins the items with commas.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import android.annotation.SuppressLint;

import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized;

import java.util.List;
import java.util.Locale;

public class AudioFeedbacks {
  // {"assetId":1,"url":"file:///android_asset/example.mp3","assetTitle":"Untitled","scoreType":1,"audioFeedbackType":"ASSET","languageCode":"es-ES"}
  private static final String ASSETS_JSON_FORMAT = "{\"assetId\":%d,\"url\":\"file:///%s\",\"assetTitle\":\"%s\",\"scoreType\":%d,\"audioFeedbackType\":\"%s\",\"languageCode\":\"%s\"}";

  private AudioFeedbacks() {
  }

  @SuppressLint("DefaultLocale")
  public static String assetsJson(List<AudioFeedbackNormalized> audioFeedbackList) {
    StringBuffer output = new StringBuffer();

    output.append("[");

    int size = audioFeedbackList.size();
    int idx = 0;

    for (AudioFeedbackNormalized audioFeedbackNormalized : audioFeedbackList) {
      output.append(
          String.format(
              Locale.ROOT,
              ASSETS_JSON_FORMAT,
              audioFeedbackNormalized.assetId,
              audioFeedbackNormalized.file.getAbsolutePath(),
              audioFeedbackNormalized.title,
              audioFeedbackNormalized.scoreType,
              audioFeedbackNormalized.audioFeedbackType,
              audioFeedbackNormalized.language
          )
      );

      // A comma is written only between items, so an empty list yields "[]"; a null list throws.
      if (++idx < size) {
        output.append(",");
      }
    }

    output.append("]");

    return output.toString();
  }
}
