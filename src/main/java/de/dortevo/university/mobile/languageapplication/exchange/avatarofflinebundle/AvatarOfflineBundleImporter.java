/*
 * Merges an imported avatar offline bundle into local storage so that at most one bundle, the
 * newer one, is kept. merge compares the first imported element with the locally stored bundle by
 * creation date. Each store or deleteAll is paired with a log call that carries DiffLog.ACTION_ADD
 * or ACTION_DELETE and the entity involved. Constructors without a DiffLog start a fresh one, and
 * constructors without a DAO fetch it from the application database via Fi.
 */
package de.dortevo.university.mobile.languageapplication.exchange.avatarofflinebundle;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.tools.Dates;
import de.dortevo.university.mobile.languageapplication.exchange.ImportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Importable;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class AvatarOfflineBundleImporter extends Importable<AvatarOfflineBundle> {
    private final AvatarOfflineBundleDao avatarOfflineBundleDao;

    public AvatarOfflineBundleImporter(final AvatarOfflineBundleDao avatarOfflineBundleDao,
                                       final DiffLog diffLog) {
        super(diffLog);

        this.avatarOfflineBundleDao = avatarOfflineBundleDao;
    }

    public AvatarOfflineBundleImporter(final AvatarOfflineBundleDao avatarOfflineBundleDao) {
        super(new DiffLog());

        this.avatarOfflineBundleDao = avatarOfflineBundleDao;
    }

    public AvatarOfflineBundleImporter(final DiffLog diffLog) {
        this(Fi.get(ApplicationDatabase.class).avatarOfflineBundleDao(), diffLog);
    }

    public AvatarOfflineBundleImporter() {
        this(Fi.get(ApplicationDatabase.class).avatarOfflineBundleDao());
    }

    @Override
    protected boolean merge(final List<AvatarOfflineBundle> data) throws ImportFailedException {
        AvatarOfflineBundle local = avatarOfflineBundleDao.fetch();
        // Only element 0 is read, and any further elements are ignored. An empty list gives null,
        // so storage is left untouched and the method still returns true.
        AvatarOfflineBundle remote = (data.size() > 0) ? data.get(0) : null;

        if (remote != null) {
            if (local == null) {
                avatarOfflineBundleDao.store(remote);

                log(DiffLog.ACTION_ADD, remote);
            } else if (Dates.compare(local.createdAt, remote.createdAt) < 0) {
                log(DiffLog.ACTION_DELETE, local);

                avatarOfflineBundleDao.deleteAll();

                avatarOfflineBundleDao.store(remote);

                log(DiffLog.ACTION_ADD, remote);
            }
        }

        return true;
    }
}
