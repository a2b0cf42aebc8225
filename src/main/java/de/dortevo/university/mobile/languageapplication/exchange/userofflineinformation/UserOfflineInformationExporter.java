/*
 * Exports user offline information: generate returns the rows from the DAO's fetchAll unchanged,
 * with no filtering or copying in this class.
 */
package de.dortevo.university.mobile.languageapplication.exchange.userofflineinformation;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineInformationDao;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.exchange.ExportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Exportable;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class UserOfflineInformationExporter extends Exportable<UserOfflineInformation> {
    private final UserOfflineInformationDao userOfflineInformationDao;

    public UserOfflineInformationExporter(final UserOfflineInformationDao userOfflineInformationDao) {
        this.userOfflineInformationDao = userOfflineInformationDao;
    }

    public UserOfflineInformationExporter() {
        // The no-argument constructor takes the DAO from the ApplicationDatabase once, at
        // construction, so every later generate call uses that same DAO.
        this(Fi.get(ApplicationDatabase.class).userOfflineInformationDao());
    }

    @Override
    protected List<UserOfflineInformation> generate() throws ExportFailedException {
        // Whatever fetchAll returns, an empty list included, becomes the export data as it is.
        return userOfflineInformationDao.fetchAll();
    }
}
