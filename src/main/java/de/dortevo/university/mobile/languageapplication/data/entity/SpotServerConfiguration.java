package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class SpotServerConfiguration implements DataEntity {

    public final long id;

    /**
     * name, features and options stay mutable; only id is final.
     */
    public String name;

    public String features;

    public String options;

    /**
     * Always uses id 1, so every instance built this way shares one id.
     */
    public SpotServerConfiguration(
            final String name,
            final String features,
            final String options) {

        this(1L, name, features, options);
    }

    public SpotServerConfiguration(
            final long id,
            final String name,
            final String features,
            final String options) {

        this.id = id;
        this.name = name;
        this.features = features;
        this.options = options;
    }
}
