/*
 * The common type for logs that Cache stores. Cache names each file after the log's creation time.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log;

import java.util.Date;

public interface Loggable {
    public Date getCreatedAt();
}
