/*
 * Data entity exposing its update time and an up-to-date check.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;

public interface ExpirableEntity extends DataEntity {
    Date getUpdatedAt();
    boolean isUpToDate();
}
