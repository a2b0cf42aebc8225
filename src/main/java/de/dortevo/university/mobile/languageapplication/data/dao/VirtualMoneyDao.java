/*
 * Stores each user's virtual money row with replace-on-conflict and reads it as a list, as a
 * single row by user id, or as an RxJava Observable.
 */
package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

@Dao
public interface VirtualMoneyDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void store(final VirtualMoney virtualMoney);

    @Query("" +
            "SELECT * " +
            "FROM virtual_money " +
            "")
    List<VirtualMoney> fetchAll();

    /**
     * Returns null when the user has no virtual money row.
     */
    @Query("" +
            "SELECT * " +
            "FROM virtual_money " +
            "WHERE user_id = :userId" +
            "")
    VirtualMoney fetchByUserId(final String userId);

    /**
     * Room runs the query again and emits the result whenever the virtual_money table changes, so
     * subscribers see balance updates without polling.
     */
    @Query("" +
            "SELECT * " +
            "FROM virtual_money " +
            "WHERE user_id = :userId" +
            "")
    Observable<VirtualMoney> fetchByUserIdObservable(final String userId);

}
