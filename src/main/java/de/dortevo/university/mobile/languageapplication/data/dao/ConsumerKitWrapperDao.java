package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;

/**
 * Wrappers are looked up per creator id, one per call.
 */
public interface ConsumerKitWrapperDao {

    public void store(final ConsumerKitWrapper consumerKitWrapper);

    public ConsumerKitWrapper fetch(final String creatorId);

    public void deleteAll();

}
