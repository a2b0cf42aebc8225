/*
 * Wraps six DAOs from the application database so that each read, write or delete of the avatar
 * offline bundle runs lazily on the RxJava IO scheduler and reaches the caller as a Maybe. Writes
 * are split by table: store saves the bundle row, storeSlots and storeItems save slot and item
 * rows, storeBodies saves bodies plus one link row per body slot, and storeBodyItems saves
 * per-body item rows. fetchBodies reads these back and attaches slots, items and item asset ids to
 * each active body in memory. deleteEntry clears the bundle table alone, while deleteInternals
 * clears the five other tables.
 */
package de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodyItemDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodySlotDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleItemDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleSlotDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodyItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodySlot;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final AvatarOfflineBundleDao avatarOfflineBundleDao;
    private final AvatarOfflineBundleSlotDao avatarOfflineBundleSlotDao;
    private final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao;
    private final AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao;
    private final AvatarOfflineBundleBodySlotDao avatarOfflineBundleBodySlotDao;
    private final AvatarOfflineBundleBodyItemDao avatarOfflineBundleBodyItemDao;

    /**
     * Takes every DAO explicitly so a caller can supply each one; the no-argument constructor
     * below delegates here.
     */
    public DataObservable(final AvatarOfflineBundleDao avatarOfflineBundleDao,
                          final AvatarOfflineBundleSlotDao avatarOfflineBundleSlotDao,
                          final AvatarOfflineBundleItemDao avatarOfflineBundleItemDao,
                          final AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao,
                          final AvatarOfflineBundleBodySlotDao avatarOfflineBundleBodySlotDao,
                          final AvatarOfflineBundleBodyItemDao avatarOfflineBundleBodyItemDao) {
        this.avatarOfflineBundleDao = avatarOfflineBundleDao;
        this.avatarOfflineBundleSlotDao = avatarOfflineBundleSlotDao;
        this.avatarOfflineBundleItemDao = avatarOfflineBundleItemDao;
        this.avatarOfflineBundleBodyDao = avatarOfflineBundleBodyDao;
        this.avatarOfflineBundleBodySlotDao = avatarOfflineBundleBodySlotDao;
        this.avatarOfflineBundleBodyItemDao = avatarOfflineBundleBodyItemDao;
    }

    /**
     * Calls Fi.get(ApplicationDatabase.class) once per DAO and passes the six DAOs it returns to
     * the full constructor, in the same order as the fields.
     */
    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).avatarOfflineBundleDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleSlotDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleItemDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleBodyDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleBodySlotDao(),
                Fi.get(ApplicationDatabase.class).avatarOfflineBundleBodyItemDao());
    }

    /**
     * Nothing touches the database until subscription, and the DAO call then runs on an IO thread.
     * If the DAO returns null, fromCallable completes the Maybe empty instead of emitting.
     */
    public Maybe<AvatarOfflineBundle> fetch() {
        return Maybe
                .fromCallable(new Callable<AvatarOfflineBundle>() {
                    @Override
                    public AvatarOfflineBundle call() {
                        return avatarOfflineBundleDao.fetch();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the list built by fetchBodiesCall. An empty list from the DAO is still emitted as an
     * empty list, because only a null result makes the Maybe complete empty. Any exception thrown
     * by a DAO during the lookups ends the Maybe with an error.
     */
    public Maybe<List<AvatarOfflineBundleBody>> fetchBodies() {
        return Maybe
                .fromCallable(new Callable<List<AvatarOfflineBundleBody>>() {
                    @Override
                    public List<AvatarOfflineBundleBody> call() {
                        return fetchBodiesCall();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Runs on the calling thread and is reached only through fetchBodies, which moves it onto the
     * IO scheduler. It changes the fetched body and item objects in place rather than building new
     * ones.
     */
    private List<AvatarOfflineBundleBody> fetchBodiesCall() {
        List<AvatarOfflineBundleBody> bodies = avatarOfflineBundleBodyDao.fetchAllActive();

        for (AvatarOfflineBundleBody body: bodies) {
            // Slots and items are looked up by body id, and they replace whatever the body's slots
            // and items fields held before.
            body.slots = avatarOfflineBundleSlotDao.fetchAllByBodyId(body.id);
            body.items = avatarOfflineBundleItemDao.fetchAllByBodyId(body.id);

            for (AvatarOfflineBundleItem item: body.items) {
                // Runs one lookup per item, so if each of 4 active bodies has 3 items, the whole
                // fetch costs 1 + 4 × (2 + 3) = 21 DAO calls.
                AvatarOfflineBundleBodyItem bodyItem = avatarOfflineBundleBodyItemDao.fetchByBodyIdAndItemId(body.id, item.id);

                // Items with no per-body row keep whatever slotAssetId they were loaded with.
                if (bodyItem != null) {
                    item.slotAssetId = bodyItem.assetId;
                }
            }
        }

        return bodies;
    }

    /**
     * Emits the same object it was given, so a chain can pass it on to the next store step. An
     * exception from the DAO becomes an error signal instead.
     */
    public Maybe<AvatarOfflineBundle> store(final AvatarOfflineBundle avatarOfflineBundle) {
        return Maybe
                .fromCallable(new Callable<AvatarOfflineBundle>() {
                    @Override
                    public AvatarOfflineBundle call() {
                        avatarOfflineBundleDao.store(avatarOfflineBundle);
                        return avatarOfflineBundle;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<List<AvatarOfflineBundleSlot>> storeSlots(final List<AvatarOfflineBundleSlot> avatarOfflineBundleSlots) {
        return Maybe
                .fromCallable(new Callable<List<AvatarOfflineBundleSlot>>() {
                    @Override
                    public List<AvatarOfflineBundleSlot> call() {
                        // Stores one slot per DAO call in list order; if a call throws, the
                        // remaining slots are skipped and the Maybe errors without emitting the
                        // list.
                        for (AvatarOfflineBundleSlot avatarOfflineBundleSlot: avatarOfflineBundleSlots) {
                            avatarOfflineBundleSlotDao.store(avatarOfflineBundleSlot);
                        }
                        return avatarOfflineBundleSlots;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Follows the same pattern as storeSlots: items are stored one at a time in list order, and
     * the input list is emitted back unchanged.
     */
    public Maybe<List<AvatarOfflineBundleItem>> storeItems(final List<AvatarOfflineBundleItem> avatarOfflineBundleItems) {
        return Maybe
                .fromCallable(new Callable<List<AvatarOfflineBundleItem>>() {
                    @Override
                    public List<AvatarOfflineBundleItem> call() {
                        for (AvatarOfflineBundleItem avatarOfflineBundleItem: avatarOfflineBundleItems) {
                            avatarOfflineBundleItemDao.store(avatarOfflineBundleItem);
                        }
                        return avatarOfflineBundleItems;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<List<AvatarOfflineBundleBody>> storeBodies(final List<AvatarOfflineBundleBody> avatarOfflineBundleBodies) {
        return Maybe
                .fromCallable(new Callable<List<AvatarOfflineBundleBody>>() {
                    @Override
                    public List<AvatarOfflineBundleBody> call() {
                        // Each body is stored before its link rows are written. Each link then
                        // takes the body's id as it stands after that store call.
                        for (AvatarOfflineBundleBody avatarOfflineBundleBody: avatarOfflineBundleBodies) {
                            avatarOfflineBundleBodyDao.store(avatarOfflineBundleBody);

                            for (AvatarOfflineBundleSlot avatarOfflineBundleSlot: avatarOfflineBundleBody.slots) {
                                // Only the body id and slot id are recorded in the link; the slot
                                // rows themselves are written separately by storeSlots.
                                avatarOfflineBundleBodySlotDao.store(new AvatarOfflineBundleBodySlot(
                                        0L,
                                        avatarOfflineBundleBody.id,
                                        avatarOfflineBundleSlot.id
                                ));
                            }
                        }
                        return avatarOfflineBundleBodies;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the input list after storing each per-body item row. fetchBodiesCall later reads these
     * rows to fill item.slotAssetId.
     */
    public Maybe<List<AvatarOfflineBundleBodyItem>> storeBodyItems(final List<AvatarOfflineBundleBodyItem> avatarOfflineBundleBodyItems) {
        return Maybe
                .fromCallable(new Callable<List<AvatarOfflineBundleBodyItem>>() {
                    @Override
                    public List<AvatarOfflineBundleBodyItem> call() {
                        for (AvatarOfflineBundleBodyItem avatarOfflineBundleBodyItem: avatarOfflineBundleBodyItems) {
                            avatarOfflineBundleBodyItemDao.store(avatarOfflineBundleBodyItem);
                        }
                        return avatarOfflineBundleBodyItems;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Clears only the bundle table; the five related tables are cleared by deleteInternals. The
     * emitted true carries no outcome, because a failing deleteAll ends the Maybe with an error
     * instead.
     */
    public Maybe<Boolean> deleteEntry() {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        avatarOfflineBundleDao.deleteAll();
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> deleteInternals() {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // The five tables are cleared in this fixed order. If one deleteAll
                        // throws, the calls after it do not run and the Maybe errors without
                        // emitting.
                        avatarOfflineBundleSlotDao.deleteAll();
                        avatarOfflineBundleItemDao.deleteAll();
                        avatarOfflineBundleBodyDao.deleteAll();
                        avatarOfflineBundleBodySlotDao.deleteAll();
                        avatarOfflineBundleBodyItemDao.deleteAll();
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
