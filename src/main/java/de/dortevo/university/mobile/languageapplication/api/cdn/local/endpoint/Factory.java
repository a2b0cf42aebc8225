/*
 * Builds a list of 26 URL redirect generators, creating fresh instances on each call. The list
 * order is fixed by this method.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local.endpoint;

import java.util.Arrays;
import java.util.List;

public class Factory {
    /**
     * The private constructor keeps this a static-only holder.
     */
    private Factory() { }

    public static List<EndpointUrlRedirectGenerator> generate() {
        // Arrays.asList returns a fixed-size list, so add or remove throws
        // UnsupportedOperationException. A caller that stops at the first non-null result gets two
        // effects from this order. Templated generators such as ConsumerKitWrapper win over the
        // suffix-based Zips, Images, Audios and Documents. Apk also comes before Assets and
        // Documents.
        return Arrays.asList(
                new Languages(),
                new ContentLanguages(),
                new AudioFeedback(),
                new Methods(),
                new Subjects(),
                new Subject(),
                new Chapters(),
                new Chapter(),
                new DownloadableTypes(),
                new Downloadables(),
                new AvatarOfflineBundle(),
                new ApkLatestVersion(),
                new Apk(),
                new ConsumerKitWrapperVersion(),
                new ConsumerKitWrapper(),
                new ConsumerKitWrapperLibraryVersion(),
                new Keyboards(),
                new Index(),
                new Offlinebundles(),
                new Zips(),
                new Storyline(),
                new Images(),
                new Audios(),
                new Assets(),
                new Documents(),
                new GamePacks()
        );
    }
}
