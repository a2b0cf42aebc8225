package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

/**
 * Serve asset data event
 */
public class FetchAssetDataEvent extends ClientEvent {
    public static final String NAME = "fetchAssetDataEvent";

    /**
     * asset id retrieved data for
     */
    public final Long assetId;

    /**
     * constructor
     *
     * @param ip      ip address of the served client
     * @param assetId id of the asset for which the data get fetched
     */
    public FetchAssetDataEvent(final String ip, final Long assetId) {
        super(NAME, ip);

        this.assetId = assetId;
    }

    /**
     * constructor for cloning
     *
     * @param ip      ip address of the served client
     * @param user    user entity
     * @param date    event date
     * @param assetId id of the asset for which the data get fetched
     */
    private FetchAssetDataEvent(final String ip, final User user, final Date date, final Long assetId) {
        super(NAME, ip, user, date);

        this.assetId = assetId;
    }

    @Override
    protected String message() {
        return new StringBuilder()
                .append("Client with ip: ")
                .append(ip)
                .append(" fetched asset data for ")
                .append(assetId)
                .toString();
    }

    /**
     * The clone keeps the ip, date and asset id and only adds the user, so it reports the same
     * fetch.
     */
    @Override
    public FetchAssetDataEvent cloneWith(final User user) {
        return new FetchAssetDataEvent(ip, user, date, assetId);
    }
}
