/*
 * Collects exportable data from eight per-module exporters into one ChangeLog. go builds one Maybe
 * for each module not named in its skip arguments. Each Maybe runs its exporter's doExport and,
 * when a list arrives, wraps every entity in a ChangeLog.Record and appends a ChangeLog.Set tagged
 * with that module's Exchange constant. Maybe.concat subscribes to these Maybes one after another,
 * so sets land in code order: user, score, virtual money, user avatar exchange, progress, offline
 * information, avatar offline bundle, consumer kit wrapper. Skipped modules add no set, and
 * neither do modules whose export completes empty. The resulting log has the shape Importer.go
 * walks.
 */
package de.dortevo.university.mobile.languageapplication.exchange;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.exchange.avatarofflinebundle.AvatarOfflineBundleExporter;
import de.dortevo.university.mobile.languageapplication.exchange.consumerkitwrapper.ConsumerKitWrapperExporter;
import de.dortevo.university.mobile.languageapplication.exchange.log.ChangeLog;
import de.dortevo.university.mobile.languageapplication.exchange.progress.ProgressExporter;
import de.dortevo.university.mobile.languageapplication.exchange.score.ScoreExporter;
import de.dortevo.university.mobile.languageapplication.exchange.user.UserExporter;
import de.dortevo.university.mobile.languageapplication.exchange.useravatarexchange.UserAvatarExchangeExporter;
import de.dortevo.university.mobile.languageapplication.exchange.userofflineinformation.UserOfflineInformationExporter;
import de.dortevo.university.mobile.languageapplication.exchange.virtualmoney.VirtualMoneyExporter;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class Exporter {


    /**
     * One exporter per module. go uses only their doExport and calls it only for modules not
     * skipped.
     */
    protected final UserExporter userExporter;
    protected final ScoreExporter scoreExporter;
    protected final VirtualMoneyExporter virtualMoneyExporter;
    protected final UserAvatarExchangeExporter userAvatarExchangeExporter;
    protected final ProgressExporter progressExporter;
    protected final UserOfflineInformationExporter userOfflineInformationExporter;
    protected final AvatarOfflineBundleExporter avatarOfflineBundleExporter;
    protected final ConsumerKitWrapperExporter consumerKitWrapperExporter;

    /**
     * Shared output of every go call. Sets are only ever appended to it here, so calling go twice
     * on one Exporter leaves both runs' sets in this log. The returned Maybe emits this same
     * object.
     */
    public final ChangeLog changeLog;


    /**
     * Stores every argument as given, with no null checks. A null exporter makes go throw
     * NullPointerException while it builds its list, unless that exporter's module is skipped.
     */
    public Exporter(final UserExporter userExporter,
                    final ScoreExporter scoreExporter,
                    final VirtualMoneyExporter virtualMoneyExporter,
                    final UserAvatarExchangeExporter userAvatarExchangeExporter,
                    final ProgressExporter progressExporter,
                    final UserOfflineInformationExporter userOfflineInformationExporter,
                    final AvatarOfflineBundleExporter avatarOfflineBundleExporter,
                    final ConsumerKitWrapperExporter consumerKitWrapperExporter,
                    final ChangeLog changeLog) {
        this.userExporter = userExporter;
        this.scoreExporter = scoreExporter;
        this.virtualMoneyExporter = virtualMoneyExporter;
        this.userAvatarExchangeExporter = userAvatarExchangeExporter;
        this.progressExporter = progressExporter;
        this.userOfflineInformationExporter = userOfflineInformationExporter;
        this.avatarOfflineBundleExporter = avatarOfflineBundleExporter;
        this.consumerKitWrapperExporter = consumerKitWrapperExporter;
        this.changeLog = changeLog;
    }

    /**
     * Delegates to the full constructor with one Fi.get result per exporter class, keeping the
     * caller's log as the place where sets accumulate.
     */
    public Exporter(final ChangeLog changeLog) {
        this(
                Fi.get(UserExporter.class),
                Fi.get(ScoreExporter.class),
                Fi.get(VirtualMoneyExporter.class),
                Fi.get(UserAvatarExchangeExporter.class),
                Fi.get(ProgressExporter.class),
                Fi.get(UserOfflineInformationExporter.class),
                Fi.get(AvatarOfflineBundleExporter.class),
                Fi.get(ConsumerKitWrapperExporter.class),
                changeLog
        );
    }

    /**
     * Uses a newly constructed ChangeLog, so sets start accumulating in a log owned by this
     * Exporter.
     */
    public Exporter() {
        this(new ChangeLog());
    }


    /**
     * Building the Maybes here does no exporting, because fromCallable defers generate until
     * subscription; all work happens when the returned Maybe is subscribed. For example,
     * go(Exchange.MODULE_SCORE, Exchange.MODULE_PROGRESS) exports the other six modules. If one
     * export errors, concat stops, the returned Maybe signals that error, and sets appended by
     * earlier modules stay in changeLog.
     */
    @SuppressWarnings("unused")
    public Maybe<ChangeLog> go(final String ... skip) {
        // Copies the varargs into a list so indexOf can test membership. Names must equal the
        // Exchange constants exactly; unknown or repeated names change nothing.
        final List<String> skipList = new ArrayList<>(Arrays.asList(skip));

        // One pending Maybe per included module, in insertion order. That order becomes the order
        // of changeLog.sets.
        final List<Maybe<Boolean>> list = new ArrayList<>();

        // indexOf returns -1 only when MODULE_USER is absent from skipList, so this block runs
        // exactly when users are not skipped.
        if (skipList.indexOf(Exchange.MODULE_USER) == -1) {
            list.add(
                    userExporter
                            .doExport()
                            .flatMap(new Function<List<UserExchange>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final List<UserExchange> userExchanges) {
                                    // Runs on the io thread that executed generate, because
                                    // flatMap calls its function on the thread that delivered the
                                    // list.
                                    final List<ChangeLog.Record> records = new ArrayList<>();

                                    // One record per entity, in list order. An empty list still
                                    // produces a user set with zero records.
                                    for (UserExchange userExchange : userExchanges) {
                                        records.add(new ChangeLog.Record(userExchange));
                                    }

                                    // Appending inside the chain is safe from overlap only because
                                    // concat keeps one module's Maybe active at a time, so no two
                                    // of these adds to changeLog.sets run concurrently.
                                    changeLog.sets.add(new ChangeLog.Set(Exchange.MODULE_USER, records));

                                    // The Boolean only marks completion for concat; go discards it
                                    // at the end.
                                    return Maybe.just(true);
                                }
                            })
            );
        }

        // Follows the user block's pattern with ScoreExchange entities and the score constant. Its
        // set comes after the user set when both are present.
        if (skipList.indexOf(Exchange.MODULE_SCORE) == -1) {
            list.add(
                    scoreExporter
                            .doExport()
                            .flatMap(new Function<List<ScoreExchange>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final List<ScoreExchange> scoresExchanged) {
                                    final List<ChangeLog.Record> records = new ArrayList<>();

                                    for (ScoreExchange scoreExchange : scoresExchanged) {
                                        records.add(new ChangeLog.Record(scoreExchange));
                                    }

                                    // If the score generate returned null, its Maybe completes
                                    // empty, this function never runs and no score set is added.
                                    // concat still moves on to the next module.
                                    changeLog.sets.add(new ChangeLog.Set(Exchange.MODULE_SCORE, records));

                                    return Maybe.just(true);
                                }
                            })
            );
        }

        // Included unless Exchange.MODULE_VIRTUAL_MONEY is among the skip arguments.
        if (skipList.indexOf(Exchange.MODULE_VIRTUAL_MONEY) == -1) {
            list.add(
                    virtualMoneyExporter
                            .doExport()
                            .flatMap(new Function<List<VirtualMoney>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final List<VirtualMoney> virtualMoneyExchanged) {
                                    final List<ChangeLog.Record> records = new ArrayList<>();

                                    // Each VirtualMoney entity becomes one record, so an export of
                                    // three entities yields a virtualMoney set of three records.
                                    for (VirtualMoney virtualMoney : virtualMoneyExchanged) {
                                        records.add(new ChangeLog.Record(virtualMoney));
                                    }

                                    changeLog.sets.add(new ChangeLog.Set(Exchange.MODULE_VIRTUAL_MONEY, records));

                                    return Maybe.just(true);
                                }
                            })
            );
        }

        // The user avatar exchange set is tagged with its own module constant, which Importer
        // later matches to route it to userAvatarExchangeImporter.
        if (skipList.indexOf(Exchange.MODULE_USER_AVATAR_EXCHANGE) == -1) {
            list.add(
                    userAvatarExchangeExporter
                            .doExport()
                            .flatMap(new Function<List<UserAvatarExchange>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final List<UserAvatarExchange> userAvatarExchanged) {
                                    final List<ChangeLog.Record> records = new ArrayList<>();

                                    for (UserAvatarExchange userAvatarExchange : userAvatarExchanged) {
                                        records.add(new ChangeLog.Record(userAvatarExchange));
                                    }

                                    // Appended only after the earlier modules' Maybes have
                                    // finished, so it always follows their sets.
                                    changeLog.sets.add(new ChangeLog.Set(Exchange.MODULE_USER_AVATAR_EXCHANGE, records));

                                    return Maybe.just(true);
                                }
                            })
            );
        }

        // The progress exporter yields LrsProgress entities, but the set is tagged with
        // MODULE_PROGRESS. That constant, not the entity class, is what Importer switches on.
        if (skipList.indexOf(Exchange.MODULE_PROGRESS) == -1) {
            list.add(
                    progressExporter
                            .doExport()
                            .flatMap(new Function<List<LrsProgress>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final List<LrsProgress> lrsProgressExchanged) {
                                    final List<ChangeLog.Record> records = new ArrayList<>();

                                    for (LrsProgress lrsProgress : lrsProgressExchanged) {
                                        records.add(new ChangeLog.Record(lrsProgress));
                                    }

                                    // The set takes the module name instead of a per-record type,
                                    // so every record in it must be an LrsProgress for Importer's
                                    // cast to succeed.
                                    changeLog.sets.add(new ChangeLog.Set(Exchange.MODULE_PROGRESS, records));

                                    return Maybe.just(true);
                                }
                            })
            );
        }

        // Included unless Exchange.MODULE_USER_OFFLINE_INFORMATION is named in skip.
        if (skipList.indexOf(Exchange.MODULE_USER_OFFLINE_INFORMATION) == -1) {
            list.add(
                    userOfflineInformationExporter
                            .doExport()
                            .flatMap(new Function<List<UserOfflineInformation>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(List<UserOfflineInformation> userOfflineInformations) {
                                    final List<ChangeLog.Record> records = new ArrayList<>();

                                    for (UserOfflineInformation userOfflineInformation : userOfflineInformations) {
                                        records.add(new ChangeLog.Record(userOfflineInformation));
                                    }

                                    // An error thrown by this module's generate stops the chain
                                    // before this line, leaving only the sets of earlier modules
                                    // in changeLog.
                                    changeLog.sets.add(new ChangeLog.Set(Exchange.MODULE_USER_OFFLINE_INFORMATION, records));

                                    return Maybe.just(true);
                                }
                            })
            );
        }

        // Avatar offline bundles follow the same export-wrap-append steps as every module above.
        if (skipList.indexOf(Exchange.MODULE_AVATAR_OFFLINE_BUNDLE) == -1) {
            list.add(
                    avatarOfflineBundleExporter
                            .doExport()
                            .flatMap(new Function<List<AvatarOfflineBundle>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final List<AvatarOfflineBundle> avatarOfflineBundleExchanged) {
                                    final List<ChangeLog.Record> records = new ArrayList<>();

                                    for (AvatarOfflineBundle avatarOfflineBundle : avatarOfflineBundleExchanged) {
                                        records.add(new ChangeLog.Record(avatarOfflineBundle));
                                    }

                                    // Appended after any offline information set and before any
                                    // consumer kit wrapper set.
                                    changeLog.sets.add(new ChangeLog.Set(Exchange.MODULE_AVATAR_OFFLINE_BUNDLE, records));

                                    return Maybe.just(true);
                                }
                            })
            );
        }

        // Last module in the sequence, so its set, when present, is always the final entry this
        // call adds.
        if (skipList.indexOf(Exchange.MODULE_CONSUMER_KIT_WRAPPER) == -1) {
            list.add(
                    consumerKitWrapperExporter
                            .doExport()
                            .flatMap(new Function<List<ConsumerKitWrapper>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final List<ConsumerKitWrapper> consumerKitWrapperExchanged) {
                                    final List<ChangeLog.Record> records = new ArrayList<>();

                                    for (ConsumerKitWrapper consumerKitWrapper : consumerKitWrapperExchanged) {
                                        records.add(new ChangeLog.Record(consumerKitWrapper));
                                    }

                                    // After this append the log holds at most eight new sets from
                                    // this call, one per included module that emitted a list.
                                    changeLog.sets.add(new ChangeLog.Set(Exchange.MODULE_CONSUMER_KIT_WRAPPER, records));

                                    return Maybe.just(true);
                                }
                            })
            );
        }


        // concat subscribes to each Maybe only after the previous one finishes, so exports run one
        // at a time even though each is scheduled on Schedulers.io(). toList always emits a list,
        // empty when every module was skipped, so the final flatMap runs unless an export errors.
        // Example: with all modules skipped, the list is empty and the returned Maybe emits
        // changeLog unchanged.
        return
                Maybe.concat(list)
                        .toList()
                        .toMaybe()
                        .flatMap(new Function<List<Boolean>, MaybeSource<ChangeLog>>() {
                            @Override
                            public MaybeSource<ChangeLog> apply(final List<Boolean> booleans) {
                                // Emits the shared changeLog itself, not a copy. The collected
                                // booleans are not inspected.
                                return Maybe.just(changeLog);
                            }
                        });
    }


}
