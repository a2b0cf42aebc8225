package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;

import java.util.List;

public interface PushNotificationDao {

    public List<PushNotification> fetchAll();

    public List<PushNotification> fetchAllNotProcessed();

    /**
     * store returns a long, where update and delete return nothing.
     */
    public long store(final PushNotification pushNotification);

    public void update(final PushNotification pushNotification);

    public void delete(final PushNotification pushNotification);

}
