/*
 * Produces a cleanup report that pairs each locally stored file with a content type and, where it
 * can be traced, a subject language. Each status call first runs initialize, which asks every path
 * map builder for its URLs, resolves them to local paths and files them under the builder's type
 * in the shared map. Only after that are the local files, subjects and chapters fetched, one after
 * another. getType searches the map for each file, and the chapters' content units link file names
 * to subject ids and so to languages.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.CleanupItem;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class Cleaner {

    // ----- inject -----
    private final SubjectObservable subjectObservable;
    /**
     * Subjects supply languages, chapters link content files to subjects, and assetsObservable
     * lists local files and maps URLs to local paths.
     */
    private final ChapterObservable chapterObservable;
    private final AssetsObservable assetsObservable;

    /**
     * Each builder contributes URLs for one type, and several builders may share a type;
     * AssetImageMapBuilder and ChapterImageMapBuilder both report image.
     */
    private final ConsumerKitWrapperMapBuilder consumerKitWrapperMapBuilder;
    private final AvatarOfflineBundleMapBuilder avatarOfflineBundleMapBuilder;
    private final ContentUnitContentMapBuilder contentUnitContentMapBuilder;
    private final AssetAudioMapBuilder assetAudioMapBuilder;
    private final SubjectImageMapBuilder subjectImageMapBuilder;
    private final ChapterImageMapBuilder chapterImageMapBuilder;
    private final AssetImageMapBuilder assetImageMapBuilder;
    private final MethodImageMapBuilder methodImageMapBuilder;
    private final DownloadDocumentMapBuilder downloadDocumentMapBuilder;


    /**
     * Maps each type to its local paths. It is filled by initialize and read by getType, and it is
     * cleared at the start of every status call, so it only reflects the latest run.
     */
    private final Map<String, List<String>> map;

    public Cleaner(
            final SubjectObservable subjectObservable,
            final ChapterObservable chapterObservable,
            final AssetsObservable assetsObservable,
            final ConsumerKitWrapperMapBuilder consumerKitWrapperMapBuilder,
            final AvatarOfflineBundleMapBuilder avatarOfflineBundleMapBuilder,
            final ContentUnitContentMapBuilder contentUnitContentMapBuilder,
            final AssetAudioMapBuilder assetAudioMapBuilder,
            final SubjectImageMapBuilder subjectImageMapBuilder,
            final ChapterImageMapBuilder chapterImageMapBuilder,
            final AssetImageMapBuilder assetImageMapBuilder,
            final MethodImageMapBuilder methodImageMapBuilder,
            final DownloadDocumentMapBuilder downloadDocumentMapBuilder
    ) {
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.assetsObservable = assetsObservable;
        this.consumerKitWrapperMapBuilder = consumerKitWrapperMapBuilder;
        this.avatarOfflineBundleMapBuilder = avatarOfflineBundleMapBuilder;
        this.contentUnitContentMapBuilder = contentUnitContentMapBuilder;
        this.assetAudioMapBuilder = assetAudioMapBuilder;
        this.subjectImageMapBuilder = subjectImageMapBuilder;
        this.chapterImageMapBuilder = chapterImageMapBuilder;
        this.assetImageMapBuilder = assetImageMapBuilder;
        this.methodImageMapBuilder = methodImageMapBuilder;
        this.downloadDocumentMapBuilder = downloadDocumentMapBuilder;

        this.map = new HashMap<>();
    }

    public Cleaner() {
        this(
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(ConsumerKitWrapperMapBuilder.class),
                Fi.get(AvatarOfflineBundleMapBuilder.class),
                Fi.get(ContentUnitContentMapBuilder.class),
                Fi.get(AssetAudioMapBuilder.class),
                Fi.get(SubjectImageMapBuilder.class),
                Fi.get(ChapterImageMapBuilder.class),
                Fi.get(AssetImageMapBuilder.class),
                Fi.get(MethodImageMapBuilder.class),
                Fi.get(DownloadDocumentMapBuilder.class)
        );
    }

    /**
     * Values from earlier steps are kept in AtomicReference holders because the anonymous
     * functions can only capture effectively final locals. Each step sets its holder before
     * starting the next fetch, so the last step sees both values. An empty result from any fetch
     * leaves the whole report empty, and an error fails it.
     */
    public Maybe<List<CleanupItem>> status() {
        final AtomicReference<List<String>> localFiles = new AtomicReference<>();
        final AtomicReference<List<Subject>> subjects = new AtomicReference<>();
        return initialize()
                .flatMap(new Function<Boolean, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(Boolean done) {
                        return assetsObservable.fetchAllLocalFiles();
                    }
                })
                .flatMap(new Function<List<String>, MaybeSource<List<Subject>>>() {
                    @Override
                    public MaybeSource<List<Subject>> apply(List<String> files) {
                        localFiles.set(files);
                        return subjectObservable.fetchAll();
                    }
                })
                .flatMap(new Function<List<Subject>, MaybeSource<List<Chapter>>>() {
                    @Override
                    public MaybeSource<List<Chapter>> apply(List<Subject> list) {
                        subjects.set(list);
                        return chapterObservable.fetchAllFromData();
                    }
                })
                .flatMap(new Function<List<Chapter>, MaybeSource<List<CleanupItem>>>() {
                    @Override
                    public MaybeSource<List<CleanupItem>> apply(List<Chapter> chapters) {
                        final List<CleanupItem> cleanupItems = new ArrayList<>();
                        final Map<String, Long> assetToSubjectMap = new HashMap<>();
                        final Map<Long, String> subjectToLanguageMap = new HashMap<>();
                        for (final Subject subject: subjects.get()) {
                            subjectToLanguageMap.put(subject.id, subject.language);
                        }
                        for (final Chapter chapter: chapters) {
                            for (final ContentUnit contentUnit: chapter.contentUnits) {
                                try {
                                    // A content unit whose path cannot be derived is skipped. When
                                    // two units give the same name, the subject of the later
                                    // chapter wins.
                                    assetToSubjectMap.put(Assets.offlineAssetPath(contentUnit.zippedContentUrl), chapter.subjectId);
                                } catch (final Exception exception) {
                                    // nothing in here
                                }
                            }
                        }
                        for (final String localFilePath: localFiles.get()) {
                            final File file = new File(localFilePath);
                            final String localFileName = file.getName();
                            // getType gets the full path because the map holds the full paths
                            // returned by localAssetPath.
                            final String type = getType(localFilePath);
                            // This lookup uses the bare file name, not the full path. A name that
                            // matches no content unit gives a null subject id, HashMap then
                            // returns a null language, and the item is still added with its type.
                            final String language = subjectToLanguageMap.get(assetToSubjectMap.get(localFileName));
                            cleanupItems.add(new CleanupItem(
                                    file,
                                    type,
                                    language
                            ));
                        }
                        return Maybe.just(cleanupItems);
                    }
                });
    }



    /**
     * Builders run one after another through concat. A builder that ends empty adds nothing and
     * toList skips it, so initialize still emits true, while an error from any builder fails the
     * whole step. Only completion matters here; the collected booleans are discarded.
     */
    private Maybe<Boolean> initialize() {
        map.clear();
        final List<Maybe<Boolean>> observables = new ArrayList<>();
        observables.add(initializePathMapBuilder(consumerKitWrapperMapBuilder));
        observables.add(initializePathMapBuilder(avatarOfflineBundleMapBuilder));
        observables.add(initializePathMapBuilder(contentUnitContentMapBuilder));
        observables.add(initializePathMapBuilder(assetAudioMapBuilder));
        observables.add(initializePathMapBuilder(subjectImageMapBuilder));
        observables.add(initializePathMapBuilder(chapterImageMapBuilder));
        observables.add(initializePathMapBuilder(assetImageMapBuilder));
        observables.add(initializePathMapBuilder(methodImageMapBuilder));
        observables.add(initializePathMapBuilder(downloadDocumentMapBuilder));
        return Maybe.concat(observables)
                .toList()
                .toMaybe()
                .flatMap(new Function<List<Boolean>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(List<Boolean> booleans) {
                        return Maybe.just(true);
                    }
                });
    }

    /**
     * Each URL is turned into a local path, in order. URLs whose lookup ends empty are left out,
     * and a lookup error fails the whole step for this builder. An empty URL list still yields an
     * empty list, which creates the type key with no paths.
     */
    private Maybe<Boolean> initializePathMapBuilder(final PathMapBuildable pathMapBuildable) {
        return pathMapBuildable
                .generate()
                .flatMap(new Function<List<String>, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(List<String> urls) {
                        final List<Maybe<String>> observables = new ArrayList<>();
                        for (String url: urls) {
                            observables.add(assetsObservable.localAssetPath(url));
                        }
                        return Maybe.concat(observables)
                                .toList()
                                .toMaybe();
                    }
                })
                .flatMap(new Function<List<String>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(List<String> localPaths) {
                        final List<String> pathList;
                        final String type = pathMapBuildable.getType();
                        // Builders that share a type append to one list instead of replacing it;
                        // two image builders with 3 and 2 paths leave 5 paths under image.
                        if (map.containsKey(type)) {
                            pathList = map.get(type);
                        } else {
                            pathList = new ArrayList<>();
                            map.put(type, pathList);
                        }
                        for (String localPath: localPaths) {
                            pathList.add(localPath);
                        }
                        return Maybe.just(true);
                    }
                });
    }

    /**
     * Returns the first type, in HashMap iteration order, whose list holds exactly this path
     * string. A path listed under two types gets one of them with no fixed choice, and a path
     * found under no type gets undefined.
     */
    private String getType(final String localPath) {
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            final String type = entry.getKey();
            final List<String> paths = entry.getValue();
            if (paths.contains(localPath)) return type;
        }
        return "undefined";
    }

}
