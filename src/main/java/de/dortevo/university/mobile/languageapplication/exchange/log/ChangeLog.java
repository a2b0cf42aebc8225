/*
 * Holds a change log as JSON-serializable data: a creation time plus sets, each set grouping
 * DataEntity records under a module name. toString writes the whole structure through the
 * package's shared Jackson mapper. The String constructor parses such JSON back, so Cache can
 * store a log as text and reload it.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChangeLog implements Loggable {
    public final List<Set> sets;
    public final Date createdAt;

    public ChangeLog() {
        this(new ArrayList<>(), new Date());
    }

    public ChangeLog(final List<Set> sets, final Date createdAt) {
        this.sets = sets;
        this.createdAt = createdAt;
    }

    /**
     * The fields start as an empty list and the current time. On a JsonProcessingException they
     * stay that way, so bad JSON gives an empty log dated now instead of an exception. On success
     * the parsed sets and timestamp are copied into these final fields.
     */
    public ChangeLog(final String json) {
        this.sets = new ArrayList<>();
        this.createdAt = new Date();

        try {
            ChangeLog changeLog = ObjectMapper.getObjectMapper().readValue(json, ChangeLog.class);

            this.sets.addAll(changeLog.sets);

            this.createdAt.setTime(changeLog.createdAt.getTime());
        } catch (JsonProcessingException e) {
        }
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Falls back to Object.toString when Jackson cannot serialize, so the result is not always
     * JSON. Cache writes this result to disk either way.
     */
    @Override
    public String toString() {
        try {
            return ObjectMapper.getObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return super.toString();
        }
    }

    public static class Set {
        public String module;
        public List<Record> records;

        public Set() {
            this(null, new ArrayList<>());
        }

        public Set(final String module,
                   final List<Record> records) {
            this.module = module;
            this.records = records;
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

    /**
     * Wraps a single entity. Because the field is declared as DataEntity, reading it back relies
     * on the DataEntity deserializer registered in ObjectMapper.
     */
    public static class Record {
        public DataEntity object;

        public Record() {
        }

        public Record(final DataEntity object) {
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
