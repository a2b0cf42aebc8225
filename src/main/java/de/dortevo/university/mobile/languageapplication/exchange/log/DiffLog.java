/*
 * Records add and delete actions on DataEntity objects, together with a creation time, and
 * converts them to and from JSON through the package's shared Jackson mapper. Importers hand one
 * to their Importable base and call log with ACTION_ADD or ACTION_DELETE. Cache writes the
 * toString output to disk and rebuilds the log with the String constructor.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiffLog implements Loggable {
    public static final String ACTION_ADD = "add";
    public static final String ACTION_DELETE = "delete";

    public final List<Record> records;
    public final Date createdAt;

    public DiffLog() {
        this(new ArrayList<>(), new Date());
    }

    public DiffLog(final List<Record> records,
                   final Date createdAt) {
        this.records = records;
        this.createdAt = createdAt;
    }

    /**
     * JSON that cannot be parsed leaves an empty record list and the current time instead of
     * throwing. Valid JSON has its records and timestamp copied into the final fields.
     */
    public DiffLog(final String json) {
        this.records = new ArrayList<>();
        this.createdAt = new Date();

        try {
            DiffLog diffLog = ObjectMapper.getObjectMapper().readValue(json, DiffLog.class);

            this.records.addAll(diffLog.records);

            this.createdAt.setTime(diffLog.createdAt.getTime());
        } catch (JsonProcessingException e) {
        }
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        try {
            return ObjectMapper.getObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return super.toString();
        }
    }

    public static class Record {
        /**
         * The importers shown set this to ACTION_ADD or ACTION_DELETE, but the field accepts any
         * string.
         */
        public String action;
        public DataEntity object;

        public Record() {
        }

        public Record(final String action,
                      final DataEntity object) {
            this.action = action;
            this.object = object;
        }

        @Override
        public String toString() {
            try {
                return ObjectMapper.getObjectMapper().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                return super.toString();
            }
        }
    }
}
