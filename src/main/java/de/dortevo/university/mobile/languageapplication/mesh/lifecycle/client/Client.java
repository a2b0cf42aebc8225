/*
 * Runs the receiving side of a mesh sync session, driven by lifecycle commands and transfer events
 * from a peer. A "collect" state records an access log for each user, moves score logs into
 * monthly offline scores, runs the exporter and sends the resulting change log as
 * ExportedMetadata. Metadata the peer sends back is imported, after which local LRS progress rows
 * are cleared and receipt is confirmed. The first file received is a content metadata archive that
 * is unzipped into the files folder before every content cache is reloaded in a fixed order. Later
 * OfferFile commands are accepted or declined by name and size, and complete() is called once the
 * last offered index is settled. Subclasses react to state changes through the collecting,
 * propagating and logging hooks.
 */
package de.dortevo.university.mobile.languageapplication.mesh.lifecycle.client;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressDao;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressFailedDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.exchange.Exporter;
import de.dortevo.university.mobile.languageapplication.exchange.Importer;
import de.dortevo.university.mobile.languageapplication.exchange.log.ChangeLog;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.mesh.info.Content;
import de.dortevo.university.mobile.languageapplication.mesh.info.Info;
import de.dortevo.university.mobile.languageapplication.mesh.info.Lifecycle;
import de.dortevo.university.mobile.languageapplication.mesh.info.Metadata;
import de.dortevo.university.mobile.languageapplication.mesh.lifecycle.LifecycleHandler;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.downloadable.DownloadableObservable;
import de.dortevo.university.mobile.languageapplication.observable.downloadabletypes.DownloadableTypesObservable;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.translation.TranslationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.ExportedMetadata;
import de.dortevo.university.mobile.languageapplication.protokol.command.LifecycleState;
import de.dortevo.university.mobile.languageapplication.protokol.command.Logs;
import de.dortevo.university.mobile.languageapplication.protokol.command.OfferFile;
import de.dortevo.university.mobile.languageapplication.protokol.event.Connected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Disconnected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.event.FileReceived;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

/**
 * Abstract because each subclass supplies collecting(), propagating() and logging(), which run
 * right after the matching LifecycleState command is handled.
 */
public abstract class Client extends LifecycleHandler {
    /**
     * Passed as the third argument to logOnly when collect() writes each user's ACCESS_ONLINE
     * entry, so those entries are tied to this export step.
     */
    public static final String MESH_CLIENT_DURING_EXPORT = "MESH_CLIENT_DURING_EXPORT";

    protected final Exporter exporter;
    protected final Importer importer;
    protected final LrsProgressDao lrsProgressDao;
    protected final LrsProgressFailedDao lrsProgressFailedDao;
    protected final UserObservable userObservable;
    protected final UserLogObservable userLogObservable;
    protected final ScoreObservable scoreObservable;
    protected final AssetsObservable assetsObservable;
    protected final AudioFeedbackObservable audioFeedbackObservable;
    protected final SubjectObservable subjectObservable;
    protected final ChapterObservable chapterObservable;
    protected final SlideshowTypeObservable slideshowTypeObservable;
    protected final TranslationObservable translationObservable;
    protected final MethodsObservable methodsObservable;
    protected final DownloadableTypesObservable downloadableTypesObservable;
    protected final DownloadableObservable downloadableObservable;
    protected final LanguageObservable languageObservable;
    /**
     * Held weakly so this handler does not keep the Context reachable; get() is called again each
     * time the files folder is resolved.
     */
    protected final WeakReference<Context> context;
    /**
     * Protocol connection whose controller writer sends every reply this class produces:
     * ExportedMetadata, Confirm and Logs.
     */
    protected final de.dortevo.university.mobile.languageapplication.protokol.Client client;

    /**
     * Holds the flush and content-metadata import subscriptions so onDestroy can stop them
     * together.
     */
    protected final CompositeDisposable compositeDisposable;

    /**
     * Single-slot subscriptions: collect() and importExportedMetadata() dispose the previous one
     * before storing the new one, so at most one export and one metadata import run at a time.
     */
    protected Disposable exporterDisposable;
    protected Disposable importDisposable;

    /**
     * Archive currently being imported. It is kept so onDestroy can delete it if the import is
     * still pending, and it is cleared once the import succeeds or fails.
     */
    protected File contentMetadataZipFile;
    /**
     * One-way switch set by setFlushLocalFilesOnImport. Either this flag or the state parameter
     * flushLocalFiles="yes" wipes local files before the content metadata is imported.
     */
    protected boolean flushLocalFilesOnImport;
    /**
     * Name of the last state from a LifecycleState command, null until the first one arrives.
     * getLifecycle reports it, and the Disconnected check compares it against STATES.
     */
    protected String state;

    protected boolean metadataReceived;
    /**
     * Decides how each FileReceived is handled: while false, the file is taken as the content
     * metadata archive, and every later file is handled as a content file.
     */
    protected boolean contentMetadataReceived;

    /**
     * Index and total from the most recent OfferFile. The index is zero-based, so the last offer
     * has index total - 1, and a total of 0 means no offer has arrived yet.
     */
    protected int offeredContentIndex;
    protected int offeredContentTotal;

    /**
     * Parameters of the last LifecycleState, possibly null; only the flushLocalFiles key is read
     * here.
     */
    protected Map<String, String> stateParameters;

    /**
     * Stores the collaborators, wraps the Context in a WeakReference and creates the composite for
     * the import subscriptions.
     */
    public Client(final PublishSubject<Info> info,
                  final Exporter exporter,
                  final Importer importer,
                  final LrsProgressDao lrsProgressDao,
                  final LrsProgressFailedDao lrsProgressFailedDao,
                  final UserObservable userObservable,
                  final UserLogObservable userLogObservable,
                  final ScoreObservable scoreObservable,
                  final AssetsObservable assetsObservable,
                  final AudioFeedbackObservable audioFeedbackObservable,
                  final SubjectObservable subjectObservable,
                  final ChapterObservable chapterObservable,
                  final SlideshowTypeObservable slideshowTypeObservable,
                  final TranslationObservable translationObservable,
                  final MethodsObservable methodsObservable,
                  final DownloadableTypesObservable downloadableTypesObservable,
                  final DownloadableObservable downloadableObservable,
                  final LanguageObservable languageObservable,
                  final Context context,
                  final de.dortevo.university.mobile.languageapplication.protokol.Client client) {
        super(info);

        this.exporter = exporter;
        this.importer = importer;
        this.lrsProgressDao = lrsProgressDao;
        this.lrsProgressFailedDao = lrsProgressFailedDao;
        this.userObservable = userObservable;
        this.userLogObservable = userLogObservable;
        this.scoreObservable = scoreObservable;
        this.assetsObservable = assetsObservable;
        this.audioFeedbackObservable = audioFeedbackObservable;
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;
        this.translationObservable = translationObservable;
        this.methodsObservable = methodsObservable;
        this.downloadableTypesObservable = downloadableTypesObservable;
        this.downloadableObservable = downloadableObservable;
        this.languageObservable = languageObservable;
        this.context = new WeakReference<>(context);
        this.client = client;

        this.compositeDisposable = new CompositeDisposable();
    }

    /**
     * Convenience constructor that resolves every collaborator through Fi.get. The database is
     * looked up once for each of its two DAOs, and ApplicationContext is passed as the Context.
     */
    public Client(final PublishSubject<Info> info,
                  final de.dortevo.university.mobile.languageapplication.protokol.Client client) {
        this(info,
                Fi.get(Exporter.class),
                Fi.get(Importer.class),
                Fi.get(ApplicationDatabase.class).lrsProgressDao(),
                Fi.get(ApplicationDatabase.class).lrsProgressFailedDao(),
                Fi.get(UserObservable.class),
                Fi.get(UserLogObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(AudioFeedbackObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(SlideshowTypeObservable.class),
                Fi.get(TranslationObservable.class),
                Fi.get(MethodsObservable.class),
                Fi.get(DownloadableTypesObservable.class),
                Fi.get(DownloadableObservable.class),
                Fi.get(LanguageObservable.class),
                Fi.get(ApplicationContext.class),
                client);
    }

    /**
     * Takes effect only if called before the first file arrives, because the flag is read when the
     * content metadata archive is prepared.
     */
    public void setFlushLocalFilesOnImport() {
        flushLocalFilesOnImport = true;
    }

    /**
     * Stops the pending flush and import work, disposes both single-slot subscriptions and removes
     * any leftover metadata archive. A SecurityException from delete is only logged, and the field
     * is cleared either way.
     */
    @Override
    public void onDestroy() {
        compositeDisposable.clear();

        if (exporterDisposable != null) {
            exporterDisposable.dispose();
            exporterDisposable = null;
        }

        if (importDisposable != null) {
            importDisposable.dispose();
            importDisposable = null;
        }

        if (contentMetadataZipFile != null) {
            try {
                contentMetadataZipFile.delete();
            } catch (SecurityException e) {
                log("Client::onDestroy contentMetadataZipFile.delete()", e);
            }
            contentMetadataZipFile = null;
        }
    }

    /**
     * Mode name reported through the inherited lifecycle info.
     */
    @Override
    protected String getMode() {
        return "client";
    }

    /**
     * Returns null until a LifecycleState command has been received.
     */
    @Override
    protected String getLifecycle() {
        return state;
    }

    /**
     * Dispatches transport events. Connected needs no action because the peer drives the session
     * through commands.
     */
    @Override
    protected void handleEvent(final Event event) {
        if (event instanceof Connected) {
            // nothing to do on connect
        } else if (event instanceof Disconnected) {
            // The check passes only when the state is one of the last two entries of STATES. With
            // four states, for example, indexOf must be at least 2; a null or unknown state gives
            // -1 and is skipped.
            if (STATES.indexOf(state) >= STATES.size() - 2) {
                // The session finishes on disconnect only if no file was offered (total 0) or the
                // last offer was reached. With total 5, index 4 completes, while index 3 waits.
                if (offeredContentTotal == 0 || offeredContentIndex == offeredContentTotal - 1) {
                    complete();
                }
            }
        } else if (event instanceof FileReceived) {
            final File file = ((FileReceived) event).file;

            // the first received file is the content metadata archive
            if (!contentMetadataReceived) {
                // The flag is set before the archive is handed on, so any file that arrives while
                // the flush or unzip is still running goes to importContentFile.
                contentMetadataReceived = true;

                prepareToImportExportedContentMetadata(file, event);

                info(new Metadata("Import exported content metadata", event.socket));
            } else {
                importContentFile(file, event.socket);
            }
        }
    }

    /**
     * The client does not track its own outgoing commands.
     */
    @Override
    protected void handleCommandSent(final Socket socket,
                                     final Command command) {
        // do nothing
    }

    /**
     * Handles peer commands. LifecycleState updates state and stateParameters before dispatching,
     * so the hooks and later steps see the new values. A state name not listed here is only
     * recorded.
     */
    @Override
    protected void handleCommandReceived(final Socket socket,
                                         final Command command) {
        if (command instanceof LifecycleState) {
            state = ((LifecycleState) command).state;
            stateParameters = ((LifecycleState) command).parameters;
            info(new Lifecycle("Receive state transition to state [ " + state + " ] with parameters [ " + stateParameters + " ]"));
            // collect() only subscribes to the export chain, so the collecting() hook runs before
            // the metadata has been sent.
            if (state.equals("collect")) {
                collect(socket);

                collecting();

                info(new Lifecycle("Enter collect state"));
            } else if (state.equals("propagate")) {
                propagating();
            } else if (state.equals("logs")) {
                // The log buffer is sent before the logging() hook runs.
                handleLogging();

                logging();

                info(new Lifecycle("Enter logging state"));
            } else if (state.equals("complete")) {
                complete();
            }
        } else if (command instanceof ExportedMetadata) {
            // The flag is set before the import starts, whether or not that import later succeeds.
            metadataReceived = true;

            importExportedMetadata(((ExportedMetadata) command).metadata);

            info(new Metadata("Import exported metadata", socket));
        } else if (command instanceof OfferFile) {
            // Each offer gets an OFFER_FILE Confirm carrying the offered name, so the peer can
            // tell which file the answer belongs to.
            checkIfOfferedFileIsNeeded((OfferFile) command, socket);
        }
    }

    public abstract void collecting();

    public abstract void propagating();

    public abstract void logging();

    /**
     * Builds and sends this device's metadata. If fetchAll completes without a value, nothing
     * later runs and no ExportedMetadata is sent. Any error in the chain is logged and likewise
     * stops the send.
     */
    protected void collect(final Socket socket) {
        if (exporterDisposable != null) {
            exporterDisposable.dispose();
        }

        exporterDisposable = userObservable.fetchAll()
                .flatMap(new Function<List<User>, MaybeSource<List<Boolean>>>() {
                    @Override
                    public MaybeSource<List<Boolean>> apply(final List<User> users) {
                        // One Maybe per user; each writes the ACCESS_ONLINE log first and then
                        // transfers that user's score logs. If a log write yields no value, the
                        // transfer for that user is skipped.
                        final List<Maybe<Boolean>> collector = new ArrayList<>();

                        for (final User user : users) {
                            collector.add(
                                    userLogObservable.logOnly(
                                            user.userId,
                                            "ACCESS_ONLINE",
                                            MESH_CLIENT_DURING_EXPORT
                                    ).flatMap(new Function<UserLog, MaybeSource<Boolean>>() {
                                        @Override
                                        public MaybeSource<Boolean> apply(final UserLog userLog) {
                                            return scoreObservable.transferScoreLogsToMonthlyOfflineScores(user);
                                        }
                                    })
                            );
                        }

                        // concat subscribes to the per-user steps one after another rather than in
                        // parallel. An empty user list still yields an empty list, so the exporter
                        // runs anyway.
                        return Maybe.concat(collector).toList().toMaybe();
                    }
                })
                .flatMap(new Function<List<Boolean>, MaybeSource<ChangeLog>>() {
                    @Override
                    public MaybeSource<ChangeLog> apply(final List<Boolean> booleans) {
                        // Export starts only after every user step has finished, so its change log
                        // includes the scores just moved.
                        return exporter.go();
                    }
                })
                .subscribe(new Consumer<ChangeLog>() {
                    @Override
                    public void accept(final ChangeLog changeLog) {
                        try {
                            // The change log is serialized and reparsed into a JSONObject; a
                            // JSONException from that parse or from the send is only logged.
                            client.getController().writer.send(
                                    new ExportedMetadata(new JSONObject(changeLog.toString()))
                            );

                            info(new Metadata("Propagate local metadata", socket));
                        } catch (JSONException e) {
                            log("Client::collect send(ExportedMetadata)", e);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        log("Client::collect consumer(Throwable)", throwable);
                    }
                });
    }

    /**
     * Imports the peer's change log. On success the LRS progress and failed-progress tables are
     * cleared before the confirmation is sent. On error the failure is only logged and no Confirm
     * is sent.
     */
    protected void importExportedMetadata(final JSONObject metadata) {
        if (importDisposable != null) {
            importDisposable.dispose();
        }

        importDisposable = importer.go(new ChangeLog(metadata.toString()))
                .subscribe(new Consumer<DiffLog>() {
                    @Override
                    public void accept(final DiffLog diffLog) {
                        try {
                            // These deletes run before the send, so the local progress rows are
                            // gone even if the send then throws.
                            lrsProgressDao.deleteAll();
                            lrsProgressFailedDao.deleteAll();

                            client.getController().writer.send(
                                    new Confirm("EXPORTED_METADATA", true)
                            );

                        } catch (JSONException e) {
                            log("Client::importExportedMetadata send(Confirm(ExportedMetadata))", e);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        log("Client::importExportedMetadata consumer(Throwable)", throwable);
                    }
                });
    }

    /**
     * If a flush is requested, each local file path is deleted in sequence. Success and failure
     * both go on to import the archive; a failure is reported in the info message together with
     * the throwable text.
     */
    protected void prepareToImportExportedContentMetadata(final File file, final Event event) {
        if (flushLocalFilesOnImport
                || (stateParameters != null && "yes".equals(stateParameters.get("flushLocalFiles")))) {
            info(new Metadata("flushLocalFiles flag present, will flush all local files...", event.socket));

            compositeDisposable.add(
                    assetsObservable.fetchAllLocalFiles()
                            .flatMap(new Function<List<String>, MaybeSource<List<Boolean>>>() {
                                @Override
                                public MaybeSource<List<Boolean>> apply(final List<String> strings) {
                                    // Deletes are concatenated so they run one at a time, and the
                                    // list of results is only used as a completion signal.
                                    List<Maybe<Boolean>> collector = new ArrayList<>();

                                    for (final String string : strings) {
                                        collector.add(assetsObservable.deleteRaw(new File(string)));
                                    }

                                    return Maybe.concat(collector).toList().toMaybe();
                                }
                            })
                            .subscribe(new Consumer<List<Boolean>>() {
                                @Override
                                public void accept(final List<Boolean> booleans) {
                                    info(new Metadata("Local files flushed", event.socket));

                                    importExportedContentMetadata(file);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) {
                                    info(new Metadata("Local files flushed [ " + throwable.toString() + " ]", event.socket));

                                    importExportedContentMetadata(file);
                                }
                            })
            );
        } else {
            importExportedContentMetadata(file);
        }
    }

    /**
     * Unzips the archive into the files folder, then reloads each content cache in turn: subjects,
     * chapters, slideshow types, translations, methods, downloadable types, downloadables,
     * languages, assets and audio feedback. Each step ignores the previous result and serves only
     * to keep this order.
     */
    protected void importExportedContentMetadata(final File file) {
        // Recorded before the unzip starts so onDestroy can remove the archive if this chain is
        // still pending.
        contentMetadataZipFile = file;

        this.compositeDisposable.add(
                assetsObservable.unzipAssetTo(
                        file.getAbsolutePath(),
                        de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context.get()).getAbsolutePath()
                )
                        .flatMap(new Function<String, MaybeSource<List<Subject>>>() {
                            @Override
                            public MaybeSource<List<Subject>> apply(final String s) {
                                return subjectObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<Subject>, MaybeSource<List<Chapter>>>() {
                            @Override
                            public MaybeSource<List<Chapter>> apply(final List<Subject> subjects) {
                                return chapterObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<Chapter>, MaybeSource<List<SlideshowType>>>() {
                            @Override
                            public MaybeSource<List<SlideshowType>> apply(final List<Chapter> chapters) {
                                return slideshowTypeObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<SlideshowType>, MaybeSource<List<TranslationTerm>>>() {
                            @Override
                            public MaybeSource<List<TranslationTerm>> apply(final List<SlideshowType> slideshowTypes) {
                                return translationObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<TranslationTerm>, MaybeSource<List<Method>>>() {
                            @Override
                            public MaybeSource<List<Method>> apply(final List<TranslationTerm> translationTerms) {
                                return methodsObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<Method>, MaybeSource<List<DownloadableType>>>() {
                            @Override
                            public MaybeSource<List<DownloadableType>> apply(final List<Method> methods) {
                                return downloadableTypesObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<DownloadableType>, MaybeSource<List<Downloadable>>>() {
                            @Override
                            public MaybeSource<List<Downloadable>> apply(final List<DownloadableType> downloadableTypes) {
                                return downloadableObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<Downloadable>, MaybeSource<List<Language>>>() {
                            @Override
                            public MaybeSource<List<Language>> apply(final List<Downloadable> downloadables) {
                                return languageObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<Language>, MaybeSource<List<Asset>>>() {
                            @Override
                            public MaybeSource<List<Asset>> apply(final List<Language> languages) {
                                return assetsObservable.fromCache();
                            }
                        })
                        .flatMap(new Function<List<Asset>, MaybeSource<List<AudioFeedback>>>() {
                            @Override
                            public MaybeSource<List<AudioFeedback>> apply(final List<Asset> assets) {
                                return audioFeedbackObservable.fromCache();
                            }
                        })
                        .subscribe(new Consumer<List<AudioFeedback>>() {
                            @Override
                            public void accept(final List<AudioFeedback> audioFeedbacks) {
                                try {
                                    client.getController().writer.send(
                                            new Confirm("EXPORTED_CONTENT_METADATA", true)
                                    );
                                } catch (JSONException e) {
                                    log("Client::importExportedContentMetadata send(Confirm(EXPORTED_CONTENT_METADATA))", e);
                                }
                                // The archive is removed after the confirmation on success, and
                                // likewise after the negative confirmation on error, so it is
                                // deleted either way once a callback runs.
                                file.delete();
                                contentMetadataZipFile = null;
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                log("Client::importExportedContentMetadata consumer(Throwable)", throwable);
                                try {
                                    client.getController().writer.send(
                                            new Confirm("EXPORTED_CONTENT_METADATA", false)
                                    );
                                } catch (JSONException e) {
                                    log("Client::importExportedContentMetadata send(Confirm(EXPORTED_CONTENT_METADATA))", e);
                                }
                                file.delete();
                                contentMetadataZipFile = null;
                            }
                        })
        );

    }

    /**
     * Answers an offer by resolving its name under the files folder. The file is needed when the
     * resolved path stays inside that folder and the local copy is missing or differs in size: a
     * local 1024-byte file offered at 2048 bytes is accepted, while equal sizes are declined.
     */
    protected void checkIfOfferedFileIsNeeded(final OfferFile offerFile,
                                              final Socket socket) {
        // These fields are stored before the decision, and importContentFile later uses them to
        // report progress for the accepted file.
        offeredContentIndex = offerFile.index;
        offeredContentTotal = offerFile.total;
        info(new Content("\"Check if offered file is needed", offerFile.index, offerFile.total, "offer", socket));

        final File filesDir = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context.get());
        final File file = new File(
                filesDir,
                offerFile.name
        );

        // A name that resolves outside the folder, such as one starting with "../", is always
        // declined, even if no such file exists locally.
        if (isInsideFolder(filesDir, file) && (!file.exists() || file.length() != offerFile.size)) {
            try {
                client.getController().writer.send(
                        new Confirm(Confirm.compose(
                                "OFFER_FILE",
                                true,
                                new JSONObject().put("name", offerFile.name)
                        ))
                );
                info(new Content("\"Offered file is needed", offerFile.index, offerFile.total, "offer", socket));
            } catch (JSONException e) {
                log("Client::checkIfOfferedFileIsNeeded no file send(Confirm(OfferFile))", e);
            }
        } else {
            try {
                client.getController().writer.send(
                        new Confirm(Confirm.compose(
                                "OFFER_FILE",
                                false,
                                new JSONObject().put("name", offerFile.name)
                        ))
                );

                info(new Content("\"Offered file is not needed", offerFile.index, offerFile.total, "offer", socket));

                // A declined file is never sent, so when it is the last offer the session
                // completes here rather than in importContentFile.
                if (offeredContentIndex == offeredContentTotal - 1) {
                    info(new Content("\"Transfer content file complete", offeredContentIndex + 1, offeredContentTotal, "complete", socket));
                    complete();
                }
            } catch (JSONException e) {
                log("Client::checkIfOfferedFileIsNeeded file send(Confirm(OfferFile))", e);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The trailing
     * separator stops "/data/files2" from matching the base "/data/files", and the base folder
     * itself does not count as inside it. An IOException counts as outside, so the offer is
     * declined.
     */
    private static boolean isInsideFolder(final File base, final File file) {
        try {
            final String basePath = base.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Moves a received content file into the files folder under its own name and confirms
     * SEND_FILE. Progress and completion use the index from the most recent OfferFile.
     */
    protected void importContentFile(final File file, final Socket socket) {
        info(new Content("\"Transfer offered accepted file", offeredContentIndex, offeredContentTotal, "transfer", socket));

        try {
            // Because createDestDir is false, the move throws IOException if the files folder does
            // not exist. Commons IO also throws if a file of that name is already present in it,
            // so an existing local file of that name is removed first.
            final File filesDir = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context.get());
            // The result of delete is not checked; if the old file cannot be removed, the move
            // below throws and the failure branch handles it.
            new File(filesDir, file.getName()).delete();
            FileUtils.moveFileToDirectory(
                    file,
                    filesDir,
                    false
            );
            try {
                client.getController().writer.send(
                        new Confirm(Confirm.compose(
                                "SEND_FILE",
                                true, new JSONObject().put("name", file.getName())
                        ))
                );

                // Completion happens only after the confirmation send succeeds; if the send
                // throws, complete() is skipped for this file.
                if (offeredContentIndex == offeredContentTotal - 1) {
                    info(new Content("\"Transfer content file complete", offeredContentIndex + 1, offeredContentTotal, "complete", socket));
                    complete();
                }
            } catch (JSONException e) {
                log("Client::importContentFile send(Confirm(SendFile)) true", e);
            }
        } catch (IOException e) {
            log("Client::importContentFile moveFileToDirectory", e);
            // The received file is discarded so a failed move leaves no stray copy, and a negative
            // SEND_FILE Confirm tells the peer it did not arrive.
            file.delete();
            try {
                client.getController().writer.send(
                        new Confirm(Confirm.compose(
                                "SEND_FILE",
                                false, new JSONObject().put("name", file.getName())
                        ))
                );
            } catch (JSONException e1) {
                log("Client::importContentFile send(Confirm(SendFile)) false", e1);
            }
        }
    }

    /**
     * Sends the inherited logs buffer as a single Logs command; a JSONException is only logged,
     * and the logging hook runs afterwards either way.
     */
    protected void handleLogging() {
        try {
            client.getController().writer.send(
                    new Logs(logs)
            );
        } catch (JSONException e) {
            log("Client::handleLogging send(logs)", e);
        }
    }

}
