/*
 * Applies a ChangeLog of the shape Exporter.go produces to eight per-module importers and gathers
 * what they report into one DiffLog. go walks changeLog.sets by index and moves to the next set
 * only after the current set's import Maybe emits, so sets are imported strictly in stored order.
 * Each set's module name selects a processModule method, which casts every record's object to the
 * module's entity type and passes the list to that importer's doImport. After each import, that
 * importer's DiffLog records are appended to the shared diffLog, which the returned Maybe emits
 * once all sets are done.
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
import de.dortevo.university.mobile.languageapplication.exchange.avatarofflinebundle.AvatarOfflineBundleImporter;
import de.dortevo.university.mobile.languageapplication.exchange.consumerkitwrapper.ConsumerKitWrapperImporter;
import de.dortevo.university.mobile.languageapplication.exchange.log.ChangeLog;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;
import de.dortevo.university.mobile.languageapplication.exchange.progress.ProgressImporter;
import de.dortevo.university.mobile.languageapplication.exchange.score.ScoreImporter;
import de.dortevo.university.mobile.languageapplication.exchange.user.UserImporter;
import de.dortevo.university.mobile.languageapplication.exchange.useravatarexchange.UserAvatarExchangeImporter;
import de.dortevo.university.mobile.languageapplication.exchange.userofflineinformation.UserOfflineInformationImporter;
import de.dortevo.university.mobile.languageapplication.exchange.virtualmoney.VirtualMoneyImporter;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

@SuppressWarnings("WeakerAccess")
public class Importer {


    /**
     * One importer per module. Besides doImport, Importer uses each one's getDiffLog after its
     * import completes.
     */
    protected final UserImporter userImporter;
    protected final ScoreImporter scoreImporter;
    protected final VirtualMoneyImporter virtualMoneyImporter;
    protected final UserAvatarExchangeImporter userAvatarExchangeImporter;
    protected final ProgressImporter progressImporter;
    protected final UserOfflineInformationImporter userOfflineInformationImporter;
    protected final AvatarOfflineBundleImporter avatarOfflineBundleImporter;
    protected final ConsumerKitWrapperImporter consumerKitWrapperImporter;

    /**
     * Accumulates records across every go call on this Importer. Nothing here clears it, so a
     * second go appends to the first run's records.
     */
    public final DiffLog diffLog;


    /**
     * Stores every argument as given, with no null checks. An importer is first dereferenced only
     * when a set for its module is reached.
     */
    public Importer(final UserImporter userImporter,
                    final ScoreImporter scoreImporter,
                    final VirtualMoneyImporter virtualMoneyImporter,
                    final UserAvatarExchangeImporter userAvatarExchangeImporter,
                    final ProgressImporter progressImporter,
                    final UserOfflineInformationImporter userOfflineInformationImporter,
                    final AvatarOfflineBundleImporter avatarOfflineBundleImporter,
                    final ConsumerKitWrapperImporter consumerKitWrapperImporter,
                    final DiffLog diffLog) {
        this.userImporter = userImporter;
        this.scoreImporter = scoreImporter;
        this.virtualMoneyImporter = virtualMoneyImporter;
        this.userAvatarExchangeImporter = userAvatarExchangeImporter;
        this.progressImporter = progressImporter;
        this.userOfflineInformationImporter = userOfflineInformationImporter;
        this.avatarOfflineBundleImporter = avatarOfflineBundleImporter;
        this.consumerKitWrapperImporter = consumerKitWrapperImporter;
        this.diffLog = diffLog;
    }

    /**
     * Delegates to the full constructor with one Fi.get result per importer class and the given
     * DiffLog.
     */
    public Importer(final DiffLog diffLog) {
        this(
                Fi.get(UserImporter.class),
                Fi.get(ScoreImporter.class),
                Fi.get(VirtualMoneyImporter.class),
                Fi.get(UserAvatarExchangeImporter.class),
                Fi.get(ProgressImporter.class),
                Fi.get(UserOfflineInformationImporter.class),
                Fi.get(AvatarOfflineBundleImporter.class),
                Fi.get(ConsumerKitWrapperImporter.class),
                diffLog
        );
    }

    /**
     * Uses a newly constructed DiffLog as the shared result log.
     */
    public Importer() {
        this(new DiffLog());
    }


    /**
     * Starts at the first set. The returned Maybe emits diffLog after the last set, or an error if
     * any import fails.
     */
    public Maybe<DiffLog> go(final ChangeLog changeLog) {
        return go(changeLog, 0);
    }

    // Imports the sets one after another, starting at index; unknown modules are skipped.
    protected Maybe<DiffLog> go(final ChangeLog changeLog, final int index) {
        // Once index reaches sets.size(), the recursion stops. With an empty sets list, that
        // happens on the first call.
        if (changeLog.sets.size() > index) {
            final ChangeLog.Set set = changeLog.sets.get(index);

            // Module names are compared with equals, so set.module must be non-null.
            if (set.module.equals(Exchange.MODULE_USER)) {
                // processModuleUser runs while this go call executes. For set 0, a cast failure is
                // therefore thrown directly from go(changeLog). For later sets it happens inside
                // the previous flatMap and reaches the subscriber as an error.
                return
                        processModuleUser(set)
                                .flatMap(new Function<Boolean, MaybeSource<DiffLog>>() {
                                    @Override
                                    public MaybeSource<DiffLog> apply(final Boolean aBoolean) {
                                        // Copies the user importer's records into the shared log.
                                        // The importer's own log is not cleared here.
                                        diffLog.records.addAll(userImporter.getDiffLog().records);

                                        return go(changeLog, index + 1);
                                    }
                                });
            } else if (set.module.equals(Exchange.MODULE_SCORE)) {
                // Score sets: import, copy scoreImporter's log records, then recurse to the next
                // index.
                return
                        processModuleScore(set)
                                .flatMap(new Function<Boolean, MaybeSource<DiffLog>>() {
                                    @Override
                                    public MaybeSource<DiffLog> apply(final Boolean aBoolean) {
                                        diffLog.records.addAll(scoreImporter.getDiffLog().records);

                                        return go(changeLog, index + 1);
                                    }
                                });
            } else if (set.module.equals(Exchange.MODULE_VIRTUAL_MONEY)) {
                return
                        processModuleVirtualMoney(set)
                                .flatMap(new Function<Boolean, MaybeSource<DiffLog>>() {
                                    @Override
                                    public MaybeSource<DiffLog> apply(final Boolean aBoolean) {
                                        // Records are copied only after the virtual money merge
                                        // has finished on its io thread, so this set's changes are
                                        // all present.
                                        diffLog.records.addAll(virtualMoneyImporter.getDiffLog().records);

                                        return go(changeLog, index + 1);
                                    }
                                });
            } else if (set.module.equals(Exchange.MODULE_USER_AVATAR_EXCHANGE)) {
                return
                        processModuleUserAvatarExchange(set)
                                .flatMap(new Function<Boolean, MaybeSource<DiffLog>>() {
                                    @Override
                                    public MaybeSource<DiffLog> apply(final Boolean aBoolean) {
                                        // Runs on the thread that delivered the import result, so
                                        // the shared diffLog is touched by one step at a time.
                                        diffLog.records.addAll(userAvatarExchangeImporter.getDiffLog().records);

                                        return go(changeLog, index + 1);
                                    }
                                });
            } else if (set.module.equals(Exchange.MODULE_PROGRESS)) {
                return
                        processModuleProgress(set)
                                .flatMap(new Function<Boolean, MaybeSource<DiffLog>>() {
                                    @Override
                                    public MaybeSource<DiffLog> apply(final Boolean aBoolean) {
                                        // Progress sets reach progressImporter because the set
                                        // carries MODULE_PROGRESS, even though the entities are
                                        // LrsProgress.
                                        diffLog.records.addAll(progressImporter.getDiffLog().records);

                                        return go(changeLog, index + 1);
                                    }
                                });
            } else if (set.module.equals(Exchange.MODULE_USER_OFFLINE_INFORMATION)) {
                return
                        processModuleUserOfflineInformation(set)
                                .flatMap(new Function<Boolean, MaybeSource<DiffLog>>() {
                                    @Override
                                    public MaybeSource<DiffLog> apply(Boolean aBoolean) {
                                        // Offline information records join diffLog after those of
                                        // every earlier set in the log.
                                        diffLog.records.addAll(userOfflineInformationImporter.getDiffLog().records);

                                        return go(changeLog, index + 1);
                                    }
                                });
            } else if (set.module.equals(Exchange.MODULE_AVATAR_OFFLINE_BUNDLE)) {
                return
                        processModuleAvatarOfflineBundle(set)
                                .flatMap(new Function<Boolean, MaybeSource<DiffLog>>() {
                                    @Override
                                    public MaybeSource<DiffLog> apply(Boolean aBoolean) {
                                        // Same copy-then-recurse step for avatar offline bundles.
                                        diffLog.records.addAll(avatarOfflineBundleImporter.getDiffLog().records);

                                        return go(changeLog, index + 1);
                                    }
                                });
            } else if (set.module.equals(Exchange.MODULE_CONSUMER_KIT_WRAPPER)) {
                return
                        processModuleConsumerKitWrapper(set)
                                .flatMap(new Function<Boolean, MaybeSource<DiffLog>>() {
                                    @Override
                                    public MaybeSource<DiffLog> apply(Boolean aBoolean) {
                                        // Consumer kit wrapper records are copied just before the
                                        // next set is considered.
                                        diffLog.records.addAll(consumerKitWrapperImporter.getDiffLog().records);

                                        return go(changeLog, index + 1);
                                    }
                                });
            } else {
                // A set with no matching module is passed over with no import and no log entry.
                // This recursion is a direct call, so each such set adds a stack frame.
                return go(changeLog, index + 1);
            }
        }

        // Example with three sets: go(c,0) imports set 0, and its flatMap calls go(c,1), which
        // leads to go(c,2). Then go(c,3) returns Maybe.just(diffLog), and that single emission
        // flows back out through every flatMap.
        return Maybe.just(diffLog);
    }

    /**
     * Casts each record's object back to UserExchange, keeping the set's record order. A record of
     * another type throws ClassCastException before any user is imported.
     */
    protected Maybe<Boolean> processModuleUser(final ChangeLog.Set set) {
        List<UserExchange> userExchanges = new ArrayList<>();

        for (ChangeLog.Record record : set.records) {
            userExchanges.add((UserExchange) record.object);
        }

        // Returns a deferred Maybe; merge runs only when go's chain subscribes to it.
        return userImporter.doImport(userExchanges);
    }

    /**
     * A set with zero records yields an empty list, which is still passed to scoreImporter.
     */
    protected Maybe<Boolean> processModuleScore(final ChangeLog.Set set) {
        List<ScoreExchange> scoreExchanges = new ArrayList<>();

        for (ChangeLog.Record record : set.records) {
            scoreExchanges.add((ScoreExchange) record.object);
        }

        return scoreImporter.doImport(scoreExchanges);
    }

    /**
     * Every record in a virtualMoney set must hold a VirtualMoney.
     */
    protected Maybe<Boolean> processModuleVirtualMoney(final ChangeLog.Set set) {
        List<VirtualMoney> virtualMoneyExchanges = new ArrayList<>();

        for (ChangeLog.Record record : set.records) {
            virtualMoneyExchanges.add((VirtualMoney) record.object);
        }

        return virtualMoneyImporter.doImport(virtualMoneyExchanges);
    }

    /**
     * Builds the typed list that userAvatarExchangeImporter's merge receives.
     */
    protected Maybe<Boolean> processModuleUserAvatarExchange(final ChangeLog.Set set) {
        List<UserAvatarExchange> userAvatarExchanges = new ArrayList<>();

        for (ChangeLog.Record record : set.records) {
            userAvatarExchanges.add((UserAvatarExchange) record.object);
        }

        return userAvatarExchangeImporter.doImport(userAvatarExchanges);
    }

    /**
     * Progress records are cast to LrsProgress, the type the progress exporter produces.
     */
    protected Maybe<Boolean> processModuleProgress(final ChangeLog.Set set) {
        List<LrsProgress> lrsProgressExchanges = new ArrayList<>();

        for (ChangeLog.Record record : set.records) {
            lrsProgressExchanges.add((LrsProgress) record.object);
        }

        return progressImporter.doImport(lrsProgressExchanges);
    }

    /**
     * Each UserOfflineInformation is collected in record order before import starts.
     */
    protected Maybe<Boolean> processModuleUserOfflineInformation(final ChangeLog.Set set) {
        List<UserOfflineInformation> userOfflineInformations = new ArrayList<>();

        for (ChangeLog.Record record : set.records) {
            userOfflineInformations.add((UserOfflineInformation) record.object);
        }

        return userOfflineInformationImporter.doImport(userOfflineInformations);
    }

    /**
     * Avatar offline bundles go to their importer as one list per set.
     */
    protected Maybe<Boolean> processModuleAvatarOfflineBundle(final ChangeLog.Set set) {
        List<AvatarOfflineBundle> avatarOfflineBundles = new ArrayList<>();

        for (ChangeLog.Record record : set.records) {
            avatarOfflineBundles.add((AvatarOfflineBundle) record.object);
        }

        return avatarOfflineBundleImporter.doImport(avatarOfflineBundles);
    }

    /**
     * Last module handler. Its cast rules match the other seven.
     */
    protected Maybe<Boolean> processModuleConsumerKitWrapper(final ChangeLog.Set set) {
        List<ConsumerKitWrapper> consumerKitWrappers = new ArrayList<>();

        for (ChangeLog.Record record : set.records) {
            consumerKitWrappers.add((ConsumerKitWrapper) record.object);
        }

        // Like every processModule method, returns the importer's doImport Maybe unchanged, so
        // errors from merge pass through to go.
        return consumerKitWrapperImporter.doImport(consumerKitWrappers);
    }


}
