/*
 * Loads what a chapter screen needs and publishes it through public PublishSubjects that the UI
 * observes, with state carrying the strings "loading", "navigate", "navigateAndFinish", "error"
 * and "ready". initialize runs one Maybe chain: the active user, then the subject, then the method
 * list and its asset URLs, then the chapter. On success it either opens the audiobook group at
 * once or builds method groups from the chapter's content units and then fetches their icons. The
 * private fields are filled by that chain and read by select, petrolMeter and the helpers, so
 * those calls need a chapter from initialize first. PublishSubjects do not replay, so observers
 * must subscribe before initialize emits.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.unpublished;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;
import de.dortevo.university.mobile.languageapplication.data.tools.Resources;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.chapter.grid.DisplayableItem;
import de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ContentUnitGroup;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class ChapterUnPublishedViewModel extends BaseViewModel {
    /**
     * Status strings for the UI; emitted last in each navigation step so observers can act on the
     * values sent just before it.
     */
    public final PublishSubject<String> state;
    /**
     * Activity class to open next; paired with navigateMethod, which names the kind of navigation.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<List<ContentUnitNoFilter>> contentUnits;
    public final PublishSubject<ContentUnitNoFilter> contentUnit;
    public final PublishSubject<String> navigateMethod;
    public final PublishSubject<ParameterizedMessage> title;
    public final PublishSubject<String> method;
    public final PublishSubject<ChapterNoFilter> currentChapter;
    public final PublishSubject<SubjectNoFilter> subject;
    public final PublishSubject<Boolean> testExists;
    public final PublishSubject<List<DisplayableItem>> currentGroups;

    public final PublishSubject<Bitmap> icon;
    public final PublishSubject<Map<String, Bitmap>> icons;

    private final ContentManager contentManager;
    private final UserObservable userObservable;
    private final ChapterObservable chapterObservable;
    private final SubjectObservable subjectObservable;
    private final MethodsObservable methodsObservable;
    private final AssetsObservable assetsObservable;
    /**
     * Held weakly so this view model does not keep the Context alive; resource lookups go through
     * get().
     */
    private final WeakReference<Context> context;

    /**
     * Set by the first step of initialize and passed again to the chapter fetch.
     */
    private User user;
    private ChapterNoFilter chapter;
    /**
     * The content unit that ContentUnits.isTest matched; if several match, the last one in chapter
     * order wins.
     */
    private ContentUnitNoFilter test;
    /**
     * One group per distinct non-test method, sorted by method index; built by
     * normalizeContentUnits and read by populateAssets.
     */
    private List<ContentUnitGroup> groups;
    private List<Method> contentGroupsMethods;
    /**
     * Maps a method's asset id to that asset's contentUrl; filled while the asset data loads and
     * read by getIconUrlForMethod.
     */
    private Map<Long, String> contentGroupsMethodsIcons;

    public ChapterUnPublishedViewModel(
            final ContentManager contentManager,
            final UserObservable userObservable,
            final ChapterObservable chapterObservable,
            final SubjectObservable subjectObservable,
            final MethodsObservable methodsObservable,
            final AssetsObservable assetsObservable,
            final Context context
    ) {
        this.contentManager = contentManager;
        this.userObservable = userObservable;
        this.chapterObservable = chapterObservable;
        this.subjectObservable = subjectObservable;
        this.methodsObservable = methodsObservable;
        this.assetsObservable = assetsObservable;
        this.context = new WeakReference<>(context);

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.contentUnits = PublishSubject.create();
        this.contentUnit = PublishSubject.create();
        this.navigateMethod = PublishSubject.create();
        this.title = PublishSubject.create();
        this.method = PublishSubject.create();
        this.currentChapter = PublishSubject.create();
        this.subject = PublishSubject.create();
        this.testExists = PublishSubject.create();
        this.currentGroups = PublishSubject.create();

        this.icon = PublishSubject.create();
        this.icons = PublishSubject.create();
    }

    /**
     * Delegates to the main constructor, with ApplicationContext passed as the context.
     */
    public ChapterUnPublishedViewModel() {
        this(
                Fi.get(ContentManager.class),
                Fi.get(UserObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(MethodsObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Starts the whole load for one chapter of one subject; every failure or empty result ends in
     * the single error handler below, which shows a retry message and emits "error".
     */
    public void initialize(final long chapterId, final long subjectId) {
        state.onNext("loading");

        subscription(
                userObservable
                        .fetchActive()
                        .flatMap(new Function<User, MaybeSource<SubjectNoFilter>>() {
                            @Override
                            public MaybeSource<SubjectNoFilter> apply(final User newUser) {
                                user = newUser;

                                return subjectObservable.fetchNoFilterRemote(subjectId, user);
                            }
                        })
                        .switchIfEmpty(Maybe.error(new IllegalArgumentException("api call failed to fetch subject")))
                        .flatMap(new Function<SubjectNoFilter, MaybeSource<List<Method>>>() {
                            @Override
                            public MaybeSource<List<Method>> apply(final SubjectNoFilter subject) {
                                ChapterUnPublishedViewModel.this.subject.onNext(subject);

                                // A failure of resetUpdatedAt is turned into true, so the method
                                // list is still fetched; the Boolean itself is ignored.
                                return methodsObservable
                                        .resetUpdatedAt()
                                        .onErrorReturnItem(true)
                                        .flatMap(new Function<Boolean, MaybeSource<List<Method>>>() {
                                            @Override
                                            public MaybeSource<List<Method>> apply(final Boolean aBoolean) {
                                                return methodsObservable.fetchAll();
                                            }
                                        });
                            }
                        })
                        .flatMap(new Function<List<Method>, MaybeSource<List<Asset>>>() {
                            @Override
                            public MaybeSource<List<Asset>> apply(final List<Method> methods) {
                                contentGroupsMethods = methods;
                                contentGroupsMethodsIcons = new HashMap<>();

                                // Only methods with an assetId get a request; the others rely on
                                // their own contentUrl later.
                                List<Maybe<Asset>> methodAssets = new ArrayList<>();
                                for (final Method method : methods) {
                                    if (method.assetId != null) {
                                        methodAssets.add(
                                                assetsObservable
                                                        .fetchAssetData(method.assetId)
                                                        .doOnSuccess(new Consumer<Asset>() {
                                                            @Override
                                                            public void accept(final Asset asset) {
                                                                // Records the URL under the asset id, not the
                                                                // method, because getIconUrlForMethod looks it up by
                                                                // assetId.
                                                                contentGroupsMethodsIcons.put(method.assetId, asset.contentUrl);
                                                            }
                                                        })
                                        );
                                    }
                                }

                                // concat subscribes to the requests one after another, and
                                // toList().toMaybe() always emits a list, even an empty one, so
                                // the chapter fetch still runs when no method has an asset; a
                                // failing asset request fails the whole chain.
                                return Maybe
                                        .concat(methodAssets)
                                        .toList()
                                        .toMaybe();
                            }
                        })
                        .flatMap(new Function<List<Asset>, MaybeSource<ChapterNoFilter>>() {
                            @Override
                            public MaybeSource<ChapterNoFilter> apply(final List<Asset> methodAssets) {
                                // Reuses the user stored in the first step; an empty method list
                                // from fetchAll skips the steps in between and ends up here as the
                                // "chapter" error.
                                return chapterObservable.fetchNoFilterRemote(chapterId, user);
                            }
                        })
                        .switchIfEmpty(Maybe.error(new IllegalArgumentException("api call failed to fetch chapter")))
                        .doOnSuccess(new Consumer<ChapterNoFilter>() {
                            @Override
                            public void accept(final ChapterNoFilter loadedChapter) {
                                // Stored before the subscriber runs, because select and
                                // normalizeContentUnits read this field.
                                chapter = loadedChapter;
                                currentChapter.onNext(chapter);
                            }
                        })
                        .subscribe(
                                new Consumer<ChapterNoFilter>() {
                                    @Override
                                    public void accept(final ChapterNoFilter chapter) {
                                        // An audiobook chapter skips the group grid: a fixed group
                                        // with index 0, method "AUDIOBOOK" and no icon is
                                        // selected, and finish=true makes state
                                        // "navigateAndFinish".
                                        if (contentManager.isChapterAudioBook(chapter)) {
                                            select(new ContentUnitGroup(
                                                    0,
                                                    new ParameterizedMessage(
                                                            context.get().getResources().getIdentifier(
                                                                    "chapter_" + "AUDIOBOOK".toLowerCase(Locale.ROOT),
                                                                    "string",
                                                                    context.get().getPackageName()
                                                            )
                                                    ),
                                                    "AUDIOBOOK",
                                                    null
                                            ), true);
                                        } else {
                                            // Groups must exist before populateAssets, which
                                            // iterates over them.
                                            normalizeContentUnits();

                                            populateAssets();
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        // Error-with-action message whose "label" is a retry text;
                                        // the state then turns to "error".
                                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                            put("message", new ParameterizedMessage(R.string.chapter_downloading_assets_failed));
                                            put("label", new ParameterizedMessage(R.string.chapter_retry_download));
                                        }});
                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    /**
     * Selection from the UI, which navigates without finishing the current screen.
     */
    public void select(final ContentUnitGroup contentUnitGroup) {
        select(contentUnitGroup, false);
    }

    /**
     * Emits the chapter's units for the group's method, sorted by index, then emits navigation to
     * ContentUnitsGroupActivity; finish picks "navigateAndFinish" over "navigate".
     */
    public void select(final ContentUnitGroup contentUnitGroup, final boolean finish) {
        List<ContentUnitNoFilter> newContentUnits = new ArrayList<>();
        for (ContentUnitNoFilter contentUnit : chapter.noFilterContentUnits) {
            if (contentUnit.method.equals(contentUnitGroup.method)) {
                newContentUnits.add(contentUnit);
            }
        }

        // Ascending by index; for example indexes 3, 1, 2 give 1, 2, 3, and Collections.sort is
        // stable, so equal indexes keep chapter order.
        Collections.sort(newContentUnits, new Comparator<ContentUnit>() {
            @Override
            public int compare(ContentUnit o1, ContentUnit o2) {
                if (o1.index > o2.index) {
                    return 1;
                } else if (o1.index < o2.index) {
                    return -1;
                }

                return 0;
            }
        });

        // The data subjects are sent before state, so when an observer sees "navigate" the units,
        // method and title are already out.
        contentUnits.onNext(newContentUnits);
        method.onNext(contentUnitGroup.method);
        title.onNext(contentUnitGroup.title);

        next.onNext(ContentUnitsGroupActivity.class);
        navigateMethod.onNext("openContentUnitsGroup");
        state.onNext(finish ? "navigateAndFinish" : "navigate");
    }

    /**
     * Opens the test unit found by normalizeContentUnits; does nothing when the chapter has none.
     */
    public void petrolMeter() {
        if (test != null) {
            // A null activity means there is no screen for this unit's content type, which is
            // reported as an error instead of navigating.
            Class<? extends AppCompatActivity> activity = contentManager.getUnpublishedContentActivity(test);
            if (activity != null) {
                contentUnit.onNext(test);
                next.onNext(activity);
                navigateMethod.onNext("openContent");
                state.onNext("navigate");
            } else {
                messages.top.error.onNext(new ParameterizedMessage(R.string.chapter_content_type_undefined));
                state.onNext("error");
            }
        }
    }

    /**
     * Splits the chapter's units into the test and one group per distinct method in first-seen
     * order; for methods A, B, A and a test unit this gives groups A and B and sets test.
     */
    private void normalizeContentUnits() {
        List<String> methods = new ArrayList<>();
        groups = new ArrayList<>();
        for (ContentUnitNoFilter contentUnit : chapter.noFilterContentUnits) {
            if (ContentUnits.isTest(contentUnit)) {
                test = contentUnit;
            } else {
                // A linear indexOf keeps one group per method name; it is cheap for the few
                // methods a chapter holds.
                if (methods.indexOf(contentUnit.method) == -1) {
                    methods.add(contentUnit.method);

                    // The group takes its sort index and icon URL from the method list, and its
                    // title from the string resource "chapter_" plus the resource-safe method
                    // name.
                    groups.add(new ContentUnitGroup(
                            getIndexForMethod(contentUnit.method),
                            new ParameterizedMessage(
                                    context.get().getResources().getIdentifier(
                                            "chapter_" + Resources.toResourceSafeString(contentUnit.method),
                                            "string",
                                            context.get().getPackageName()
                                    ),
                                    contentUnit.method.toLowerCase(Locale.ROOT)
                            ),
                            contentUnit.method,
                            getIconUrlForMethod(contentUnit.method)
                    ));
                }
            }
        }

        // Same ascending index order as in select; methods missing from the method list get index
        // 0 and so sort ahead of any method with a positive index.
        Comparator<ContentUnitGroup> comparator = new Comparator<ContentUnitGroup>() {
            @Override
            public int compare(ContentUnitGroup o1, ContentUnitGroup o2) {
                if (o1.index > o2.index) {
                    return 1;
                } else if (o1.index < o2.index) {
                    return -1;
                }

                return 0;
            }
        };

        Collections.sort(groups, comparator);

        // The grid is sent before testExists, so the UI can lay out the groups before it shows or
        // hides the test entry.
        currentGroups.onNext(DisplayableItem.Companion.mapToGridData(groups, false));
        testExists.onNext(test != null);
    }

    /**
     * Loads one icon per group and always publishes the map, then "ready", whether or not any icon
     * loaded.
     */
    private void populateAssets() {
        List<Maybe<Bitmap>> iconRequests = new ArrayList<>();
        final Map<String, Bitmap> groupIcons = new HashMap<>();

        for (final ContentUnitGroup group : groups) {
            iconRequests.add(
                    assetsObservable
                            .fetchAsset(group.iconUrl)
                            .onErrorResumeWith(Maybe.<Bitmap>empty())
                            .doOnSuccess(new Consumer<Bitmap>() {
                                @Override
                                public void accept(final Bitmap bitmap) {
                                    // Keyed by method name, the same key that select and the
                                    // groups use.
                                    groupIcons.put(group.method, bitmap);
                                }
                            })
            );
        }

        subscription(
                Maybe
                        .concat(iconRequests)
                        .toList()
                        .subscribe(
                            new Consumer<List<Bitmap>>() {
                                @Override
                                public void accept(final List<Bitmap> bitmaps) {
                                    // Both the success and the error path emit the map collected
                                    // so far and "ready", so the screen leaves "loading" once the
                                    // requests end.
                                    icons.onNext(groupIcons);
                                    state.onNext("ready");
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) {
                                    icons.onNext(groupIcons);
                                    state.onNext("ready");
                                }
                            }
                        )
        );

    }

    /**
     * Returns the index of the first method whose name matches, or 0 when none does; with methods
     * X at index 5, "X" gives 5 and "Y" gives 0.
     */
    private int getIndexForMethod(final String methodName) {
        int index = 0;

        for (Method contentGroupMethod : contentGroupsMethods) {
            if (contentGroupMethod.name.equals(methodName)) {
                index = contentGroupMethod.index;

                break;
            }
        }

        return index;
    }

    /**
     * Only the first method with a matching name is used: its own contentUrl comes first, then the
     * URL stored for its asset id, else null.
     */
    private String getIconUrlForMethod(final String methodName) {
        String iconUrl = null;

        for (Method contentGroupMethod : contentGroupsMethods) {
            if (contentGroupMethod.name.equals(methodName)) {
                if (contentGroupMethod.contentUrl != null) {
                    iconUrl = contentGroupMethod.contentUrl;
                    break;
                }

                // An asset id may be missing from the map when its asset request came back empty.
                if ((contentGroupMethod.assetId != null) &&
                        contentGroupsMethodsIcons.containsKey(contentGroupMethod.assetId)) {
                    iconUrl = contentGroupsMethodsIcons.get(contentGroupMethod.assetId);
                    break;
                }

                // Stops at the first name match even when it gives no URL, so later methods with
                // the same name are never checked.
                break;
            }
        }

        return iconUrl;
    }
}
