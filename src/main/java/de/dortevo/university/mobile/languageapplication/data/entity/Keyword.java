package de.dortevo.university.mobile.languageapplication.data.entity;

import java.io.Serializable;

public class Keyword implements DataEntity, Serializable {
    public final long id;
    public final long contentUnitId;
    public final int index;
    public final String type;
    public final String value;

    public Keyword(final long id, final long contentUnitId, final int index, final String type, final String value) {
        this.id = id;
        this.contentUnitId = contentUnitId;
        this.index = index;
        this.type = type;
        this.value = value;
    }
}
