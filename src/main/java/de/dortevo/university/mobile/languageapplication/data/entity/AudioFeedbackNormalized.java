/*
 * A plain, non-persisted holder that pairs audio-feedback attributes with a title and a File on
 * disk. No Room annotations appear, so it maps to no table.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.io.File;

public class AudioFeedbackNormalized implements DataEntity {

    public final long assetId;

    public final int scoreType;
    public final String language;
    public final String title;
    public final File file;
    public final String audioFeedbackType;

    public AudioFeedbackNormalized(long assetId, int scoreType, String language, String title, File file, String audioFeedbackType) {
         this.assetId = assetId;
         this.scoreType = scoreType;
         this.language = language;
         this.title = title;
         this.file = file;
         this.audioFeedbackType = audioFeedbackType;
    }


}
