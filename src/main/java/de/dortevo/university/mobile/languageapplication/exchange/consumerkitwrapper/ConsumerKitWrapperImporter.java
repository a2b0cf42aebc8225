/*
 * Merges an imported consumer kit wrapper into local storage under a version check. merge takes
 * the first imported element and stores it outright when nothing is stored under "public".
 * Otherwise it replaces the local wrapper only if the local version is lower, logging a delete and
 * then an add. Constructors lacking a DiffLog start a new one, and those lacking a DAO get it from
 * the application database via Fi.
 */
package de.dortevo.university.mobile.languageapplication.exchange.consumerkitwrapper;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ConsumerKitWrapperDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.exchange.ImportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Importable;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitWrapperImporter extends Importable<ConsumerKitWrapper> {
    private final ConsumerKitWrapperDao consumerKitWrapperDao;

    public ConsumerKitWrapperImporter(final ConsumerKitWrapperDao consumerKitWrapperDao,
                                      final DiffLog diffLog) {
        super(diffLog);

        this.consumerKitWrapperDao = consumerKitWrapperDao;
    }

    public ConsumerKitWrapperImporter(final ConsumerKitWrapperDao consumerKitWrapperDao) {
        super(new DiffLog());

        this.consumerKitWrapperDao = consumerKitWrapperDao;
    }

    public ConsumerKitWrapperImporter(final DiffLog diffLog) {
        this(Fi.get(ApplicationDatabase.class).consumerKitWrapperDao(), diffLog);
    }

    public ConsumerKitWrapperImporter() {
        this(Fi.get(ApplicationDatabase.class).consumerKitWrapperDao());
    }

    @Override
    protected boolean merge(final List<ConsumerKitWrapper> data) throws ImportFailedException {
        ConsumerKitWrapper local = consumerKitWrapperDao.fetch("public");
        // An empty list leaves remote null, so nothing is stored or logged and true is still
        // returned. Elements after index 0 are ignored.
        ConsumerKitWrapper remote = (data.size() > 0) ? data.get(0) : null;

        if (remote != null) {
            if (local == null) {
                consumerKitWrapperDao.store(remote);

                log(DiffLog.ACTION_ADD, remote);
            } else if (local.version.compareTo(remote.version) < 0) {
                log(DiffLog.ACTION_DELETE, local);

                consumerKitWrapperDao.deleteAll();

                consumerKitWrapperDao.store(remote);

                log(DiffLog.ACTION_ADD, remote);
            }
        }

        return true;
    }
}
