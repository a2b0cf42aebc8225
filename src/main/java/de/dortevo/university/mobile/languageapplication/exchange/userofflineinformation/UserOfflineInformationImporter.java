/*
 * Imports user offline information by merging incoming records into the local table one user at a
 * time. For each record, the stored entry with the same userId is looked up. The incoming record
 * is stored only when there is no stored entry or the usernames differ. Each change is reported
 * through the inherited log method: "delete" for the replaced entry and "add" for the stored one.
 * The four constructors differ only in whether the DAO and the DiffLog are given or created.
 */
package de.dortevo.university.mobile.languageapplication.exchange.userofflineinformation;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineInformationDao;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.exchange.ImportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Importable;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class UserOfflineInformationImporter extends Importable<UserOfflineInformation> {
    private final UserOfflineInformationDao userOfflineInformationDao;

    public UserOfflineInformationImporter(final UserOfflineInformationDao userOfflineInformationDao, final DiffLog diffLog) {
        super(diffLog);
        this.userOfflineInformationDao = userOfflineInformationDao;
    }

    public UserOfflineInformationImporter(final UserOfflineInformationDao userOfflineInformationDao) {
        // Without a DiffLog argument, a fresh DiffLog is created for this importer alone.
        super(new DiffLog());
        this.userOfflineInformationDao = userOfflineInformationDao;
    }

    public UserOfflineInformationImporter(final DiffLog diffLog) {
        this(Fi.get(ApplicationDatabase.class).userOfflineInformationDao(), diffLog);
    }

    public UserOfflineInformationImporter() {
        this(Fi.get(ApplicationDatabase.class).userOfflineInformationDao());
    }

    @Override
    protected boolean merge(List<UserOfflineInformation> data) throws ImportFailedException {
        // Example: stored username "alpha" with incoming "alpha" leaves the row untouched and logs
        // nothing; incoming "beta" logs the old row as delete, stores the new one and logs it as
        // add.
        for (UserOfflineInformation userOfflineInformation : data) {
            UserOfflineInformation userInformation = userOfflineInformationDao.fetchByUserId(userOfflineInformation.userId);
            if (userInformation == null || !userInformation.username.equals(userOfflineInformation.username)) {
                if (userInformation != null) {
                    log("delete", userInformation);
                }
                userOfflineInformationDao.store(userOfflineInformation);
                log("add", userOfflineInformation);
            }
        }
        // Nothing in the loop returns false, so an empty list or any list that is fully processed
        // gives true.
        return true;
    }

}
