/*
 * Bundles one content unit with the language, subject and chapter it belongs to and the files that
 * make it up. It also carries a mutable selected flag that starts out false.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import java.io.File;
import java.util.List;

public class FileItem {
    public final PredefinedContentLanguage predefinedContentLanguage;
    public final Subject subject;
    public final Chapter chapter;
    public final ContentUnit contentUnit;

    /**
     * The list reference is stored as passed in, with no copy, so later changes the caller makes
     * to that list show up here.
     */
    public final List<File> files;

    public boolean selected;

    public FileItem(PredefinedContentLanguage predefinedContentLanguage, Subject subject, Chapter chapter, ContentUnit contentUnit, List<File> files) {
        this.predefinedContentLanguage = predefinedContentLanguage;
        this.subject = subject;
        this.chapter = chapter;
        this.contentUnit = contentUnit;

        this.files = files;

        this.selected = false;
    }
}
