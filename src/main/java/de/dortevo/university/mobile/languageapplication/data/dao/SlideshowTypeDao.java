package de.dortevo.university.mobile.languageapplication.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitIdSlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;

import java.util.List;

/**
 * Dao object that allows access to the database
 * for fetching and storing slideshow type objects.
 *
 * @see SlideshowType
 */
@Dao
public abstract class SlideshowTypeDao {

    /**
     * Stores the provided slideshow type.
     * If the provided object is already stored, update instead.
     *
     * @param slideshowType Slideshow type to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void store(
            final SlideshowType slideshowType);

    /**
     * Stores the provided list of slideshow types.
     * If the provided objects are already stored, update instead.
     *
     * @param slideshowTypes Slideshow types to be stored
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void storeAll(
            final List<SlideshowType> slideshowTypes);

    /**
     * Fetches all slideshow types by the provided slideshow ID.
     *
     * @param slideshowId ID of the slideshow which slideshow types should be fetched
     * @return Fetched slideshow types
     */
    @Query("" +
            "SELECT * " +
            "FROM slideshow_types " +
            "WHERE slideshow_id IN (:slideshowId)" +
            "")
    public abstract List<SlideshowType> fetchBySlideshowId(
            final List<Long> slideshowId);

    /**
     * Fetches a data structure representing all content unit IDs and slideshow types.
     *
     * @return Fetched content unit IDs and slideshow types.
     */
    @Query("" +
            "SELECT DISTINCT c.id AS contentUnitId, st.type AS slideshowType " +
            "FROM slideshow_types st " +
            "JOIN content_units c ON c.slideshow_id = st.slideshow_id " +
            "")
    public abstract List<ContentUnitIdSlideshowType> fetchAllContentUnitIdsSlideshowTypes();

}
