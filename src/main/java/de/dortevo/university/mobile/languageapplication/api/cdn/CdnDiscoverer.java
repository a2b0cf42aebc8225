/*
 * Contract for scanning local networks for a content host, reporting scan progress, the found
 * address and any options the host offers through subjects.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

public interface CdnDiscoverer
{
    /**
     * Results arrive asynchronously through the three subjects, not through a return value.
     */
    void discover(final List<LocalIpAddress> localIpAddresses);

    PublishSubject<String> getProgress();

    PublishSubject<String> getDiscovered();

    PublishSubject<? extends DataEntity> getOptions();
}
