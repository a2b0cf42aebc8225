/*
 * Stand-in for androidx.room:room-rxjava3 (2.8.4), which the registry here does not serve.
 * Only what Room 2.8.4's javac processor generates for an Observable<T> DAO query is provided:
 * RxRoom.createObservable(db, inTransaction, tableNames, block). It works over the database's
 * InvalidationTracker: the query runs on subscription and again after every change to one of the
 * tables, on the database's query executor; a null result emits nothing.
 */
package androidx.room.rxjava3;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteConnection;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class RxRoom {
    private static final Object NOTHING = new Object();

    private RxRoom() {
    }

    public static <T> Observable<T> createObservable(final RoomDatabase db,
                                                     final boolean inTransaction,
                                                     final String[] tableNames,
                                                     final Function1<? super SQLiteConnection, ? extends T> block) {
        final Scheduler scheduler = Schedulers.from(db.getQueryExecutor());
        return Observable.create(emitter -> {
                    final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                        @Override
                        public void onInvalidated(@NonNull final Set<String> tables) {
                            emitter.onNext(NOTHING);
                        }
                    };
                    db.getInvalidationTracker().addObserver(observer);
                    emitter.setCancellable(() -> db.getInvalidationTracker().removeObserver(observer));
                    emitter.onNext(NOTHING);
                })
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .observeOn(scheduler)
                .flatMapMaybe(ignored -> Maybe.<T>fromCallable(() -> DBUtil.performBlocking(db, true, inTransaction, block)));
    }
}
