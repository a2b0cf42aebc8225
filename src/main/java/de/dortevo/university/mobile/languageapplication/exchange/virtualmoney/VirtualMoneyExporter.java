/*
 * Exports the virtual money balances by returning, from generate, exactly the list that the
 * VirtualMoneyDao's fetchAll yields.
 */
package de.dortevo.university.mobile.languageapplication.exchange.virtualmoney;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.VirtualMoneyDao;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.exchange.ExportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Exportable;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class VirtualMoneyExporter extends Exportable<VirtualMoney> {
    private final VirtualMoneyDao virtualMoneyDao;

    public VirtualMoneyExporter(final VirtualMoneyDao virtualMoneyDao) {
        this.virtualMoneyDao = virtualMoneyDao;
    }

    public VirtualMoneyExporter() {
        // The no-argument constructor fetches the DAO from the ApplicationDatabase once, at
        // construction, and reuses it for every export.
        this(Fi.get(ApplicationDatabase.class).virtualMoneyDao());
    }

    @Override
    protected List<VirtualMoney> generate() throws ExportFailedException {
        return virtualMoneyDao.fetchAll();
    }
}
