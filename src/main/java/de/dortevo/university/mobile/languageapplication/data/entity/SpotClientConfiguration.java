package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class SpotClientConfiguration implements DataEntity {

    public final String ip;

    public final String name;

    public final String features;

    public final String options;

    public boolean connected;

    /**
     * Takes name before ip although the fields declare ip first; both are Strings, so swapped
     * arguments still compile.
     */
    public SpotClientConfiguration(
            final String name,
            final String ip,
            final String features,
            final String options,
            final boolean connected) {

        this.ip = ip;
        this.name = name;
        this.features = features;
        this.options = options;
        this.connected = connected;
    }
}
