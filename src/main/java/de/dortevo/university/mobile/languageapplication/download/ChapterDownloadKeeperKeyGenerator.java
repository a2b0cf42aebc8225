/*
 * Builds a keeper key for a chapter by appending its id to "chapter-", so id 7 gives "chapter-7".
 */
package de.dortevo.university.mobile.languageapplication.download;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;

public class ChapterDownloadKeeperKeyGenerator implements DownloadKeeperKeyGeneratable<Chapter> {


    public static final String DOWNLOAD_KEEPER_KEY = "chapter-";


    @Override
    public String generateKey(final Chapter chapter) {
        return DOWNLOAD_KEEPER_KEY + chapter.id;
    }


}
