/*
 * Immutable holder of a host, its IP and two integers named dns and cnt, all assigned as passed.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class Ping {

    public final String host;

    public final String ip;

    public final int dns;

    public final int cnt;

    public Ping(final String host, final String ip, final int dns, final int cnt) {
        this.host = host;
        this.ip = ip;
        this.dns = dns;
        this.cnt = cnt;
    }
}
