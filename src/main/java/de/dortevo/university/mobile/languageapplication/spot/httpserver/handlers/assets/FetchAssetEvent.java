package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

/**
 * Fetch asset event
 */
public class FetchAssetEvent extends ClientEvent {
    public static final String NAME = "fetchAssetEvent";

    /**
     * name of the asset
     */
    public final String assetName;

    /**
     * size of the asset in bytes
     */
    public final long byteSize;

    /**
     * constructor
     *
     * @param ip        ip address of the served client
     * @param assetName name of the asset fetched
     * @param byteSize  size of the asset in bytes
     */
    public FetchAssetEvent(final String ip, final String assetName, final long byteSize) {
        super(NAME, ip);

        this.assetName = assetName;
        this.byteSize = byteSize;
    }

    /**
     * constructor for cloning
     *
     * @param ip        ip address of the served client
     * @param user      user entity
     * @param date      event date
     * @param assetName name of the asset
     * @param byteSize  size of the asset in bytes
     */
    private FetchAssetEvent(final String ip, final User user, final Date date, final String assetName, final long byteSize) {
        super(NAME, ip, user, date);

        this.assetName = assetName;
        this.byteSize = byteSize;
    }

    /**
     * The message names the asset only, not its size.
     */
    @Override
    protected String message() {
        return new StringBuilder()
                .append("Client with ip: ")
                .append(ip)
                .append(" fetched asset with name ")
                .append(assetName)
                .toString();
    }

    /**
     * The clone copies ip, date, name and size and only adds the user, so the same fetch is
     * described.
     */
    @Override
    public FetchAssetEvent cloneWith(final User user) {
        return new FetchAssetEvent(ip, user, date, assetName, byteSize);
    }
}
