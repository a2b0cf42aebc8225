/*
 * Exports the one stored avatar offline bundle for an exchange. generate reads it through the DAO
 * and wraps it in a list of zero or one elements, which the Exportable base class then handles.
 * The no-argument constructor gets the DAO from the application database through Fi, and the other
 * constructor takes the DAO directly.
 */
package de.dortevo.university.mobile.languageapplication.exchange.avatarofflinebundle;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.exchange.ExportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Exportable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class AvatarOfflineBundleExporter extends Exportable<AvatarOfflineBundle> {
    private final AvatarOfflineBundleDao avatarOfflineBundleDao;

    public AvatarOfflineBundleExporter(final AvatarOfflineBundleDao avatarOfflineBundleDao) {
        super();

        this.avatarOfflineBundleDao = avatarOfflineBundleDao;
    }

    public AvatarOfflineBundleExporter() {
        this(Fi.get(ApplicationDatabase.class).avatarOfflineBundleDao());
    }

    @Override
    protected List<AvatarOfflineBundle> generate() throws ExportFailedException {
        // A null fetch result gives an empty ArrayList instead of a singleton list. The list from
        // Arrays.asList has a fixed size.
        AvatarOfflineBundle avatarOfflineBundle = avatarOfflineBundleDao.fetch();
        if (avatarOfflineBundle != null) {
            return Arrays.asList(avatarOfflineBundle);
        } else {
            return new ArrayList<>();
        }
    }
}
