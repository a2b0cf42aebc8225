/*
 * Finds a content host on the device's local networks by probing candidate addresses one at a
 * time. discover takes the list of local addresses and walks it with tryNextNetwork. For each IPv4
 * address, tryNextIp sends a short-timeout verify request to each host in the same /24 range. A
 * failed probe moves on to the next host, and an exhausted range moves on to the next network. The
 * first host that answers ends the scan. Its address is emitted on discovered, any parsed options
 * on options, and then AVAILABLE on progress. If every network is exhausted, NOT_AVAILABLE is
 * emitted instead.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local;

import de.dortevo.university.mobile.languageapplication.api.cdn.CdnDiscoverer;
import de.dortevo.university.mobile.languageapplication.data.entity.GenericRaoResult;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;
import de.dortevo.university.mobile.languageapplication.observable.genericrao.GenericRaoObservable;
import de.dortevo.university.mobile.languageapplication.tools.Subscribable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalCdnDiscoverer extends Subscribable implements CdnDiscoverer
{
    public static final String AVAILABLE = "available";
    public static final String NOT_AVAILABLE = "notAvailable";

    private final GenericRaoObservable genericRaoObservable;

    /**
     * Starting value for the last octet; tryNextIp decrements before probing, so the first host
     * tried is .254.
     */
    private static final int lastIpOctet = 255;

    /**
     * Progress carries each probed address as it is tried, then AVAILABLE or NOT_AVAILABLE.
     */
    private PublishSubject<String> progress;
    private PublishSubject<String> discovered;
    private PublishSubject<LocalCdnOptions> options;
    private List<LocalIpAddress> localIpAddresses;

    /**
     * Index of the next entry in localIpAddresses; it advances before the entry is used.
     */
    private int localIpAddressIndex;
    private int[] currentIpParts;

    public LocalCdnDiscoverer()
    {
        this(new GenericRaoObservable());
    }

    public LocalCdnDiscoverer(final GenericRaoObservable genericRaoObservable)
    {
        this.genericRaoObservable = genericRaoObservable;

        this.progress = PublishSubject.create();
        this.discovered = PublishSubject.create();
        this.options = PublishSubject.create();
    }

    @Override
    public PublishSubject<String> getProgress()
    {
        return this.progress;
    }

    @Override
    public PublishSubject<String> getDiscovered()
    {
        return this.discovered;
    }

    @Override
    public PublishSubject<LocalCdnOptions> getOptions()
    {
        return this.options;
    }

    @Override
    public void discover(final List<LocalIpAddress> localIpAddresses)
    {
        // Resets the index so a repeated call starts again from the first address, and calls the
        // inherited dispose before probing begins.
        this.localIpAddresses = localIpAddresses;

        this.localIpAddressIndex = 0;

        this.dispose();

        this.tryNextNetwork();
    }

    private void tryNextNetwork()
    {
        // An empty list reaches the else branch at once and reports NOT_AVAILABLE.
        if (this.localIpAddressIndex < this.localIpAddresses.size())
        {
            LocalIpAddress localIpAddress = this.localIpAddresses.get(this.localIpAddressIndex++);

            // Splits on a literal dot; an address that does not give four parts, such as an IPv6
            // one, is skipped. A part that is not a number makes parseInt throw.
            String[] parts = localIpAddress.ipAddress.split("\\.");
            if (parts.length == 4)
            {
                this.currentIpParts = new int[]{ Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), LocalCdnDiscoverer.lastIpOctet };
                this.tryNextIp();
            }
            else
            {
                this.tryNextNetwork();
            }
        }
        else
        {
            this.progress.onNext(LocalCdnDiscoverer.NOT_AVAILABLE);
        }
    }

    // Probes the current network downwards from .254 to .1 until a host answers the verify request.
    private void tryNextIp()
    {
        // At 2 the octet drops to 1 and .1 is probed; at 1 the range is done and the next network
        // starts.
        if (this.currentIpParts[3] > 1)
        {
            --this.currentIpParts[3];
            this.progress.onNext(this.ipToString());

            // Each probe gets a 250 ms timeout. Both callbacks set it back to 0, so the shared
            // observable does not keep it for other requests.
            this.genericRaoObservable.setTimeout(250);
            this.subscription(this.genericRaoObservable.get(LocalCdnGenerator.getVerify(this.ipToString())).subscribe(new Consumer<GenericRaoResult>()
            {
                @Override
                public void accept(final GenericRaoResult genericRaoResult)
                {
                    LocalCdnDiscoverer.this.genericRaoObservable.setTimeout(0);
                    LocalCdnDiscoverer.this.discovered.onNext(LocalCdnDiscoverer.this.ipToString());

                    try
                    {
                        // A reply without an "options" object throws here and is ignored. The host
                        // is still reported as discovered and AVAILABLE, but no options are
                        // emitted.
                        JSONObject json = new JSONObject(genericRaoResult.content).getJSONObject("options");
                        String language = json.optString("language", null);
                        long subject = json.optLong("subject", -1);
                        String download = json.optString("download", null);

                        // A subject of -1 marks a missing value and is passed on as null.
                        LocalCdnDiscoverer.this.options.onNext(new LocalCdnOptions(language, subject != -1 ? subject : null, download));
                    }
                    catch (JSONException e)
                    {
                    }

                    LocalCdnDiscoverer.this.progress.onNext(LocalCdnDiscoverer.AVAILABLE);
                }
            }, new Consumer<Throwable>()
            {
                @Override
                public void accept(final Throwable throwable)
                {
                    LocalCdnDiscoverer.this.genericRaoObservable.setTimeout(0);
                    // The next probe starts only from this error callback, so probes run one after
                    // another rather than in parallel.
                    LocalCdnDiscoverer.this.tryNextIp();
                }
            }));
        }
        else
        {
            this.tryNextNetwork();
        }
    }

    private String ipToString()
    {
        return this.currentIpParts[0] + "." + this.currentIpParts[1] + "." + this.currentIpParts[2] + "." + this.currentIpParts[3];
    }
}
