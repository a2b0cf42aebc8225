/*
 * Imports virtual money balances so that an import never stores a balance that is lower than or
 * equal to the stored one. Each incoming record is matched to the stored record by userId. It is
 * stored only when none exists or its value is larger. Replacements are reported through log as
 * "delete" of the old record and "add" of the new one. The constructors follow the same pattern as
 * those of the offline information importer.
 */
package de.dortevo.university.mobile.languageapplication.exchange.virtualmoney;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.VirtualMoneyDao;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.exchange.ImportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Importable;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class VirtualMoneyImporter extends Importable<VirtualMoney> {
    private final VirtualMoneyDao virtualMoneyDao;

    public VirtualMoneyImporter(final VirtualMoneyDao virtualMoneyDao, final DiffLog diffLog) {
        super(diffLog);
        this.virtualMoneyDao = virtualMoneyDao;
    }

    public VirtualMoneyImporter(final VirtualMoneyDao virtualMoneyDao) {
        super(new DiffLog());
        this.virtualMoneyDao = virtualMoneyDao;
    }

    public VirtualMoneyImporter(final DiffLog diffLog) {
        this(Fi.get(ApplicationDatabase.class).virtualMoneyDao(), diffLog);
    }

    public VirtualMoneyImporter() {
        this(Fi.get(ApplicationDatabase.class).virtualMoneyDao());
    }

    @Override
    protected boolean merge(List<VirtualMoney> data) throws ImportFailedException {
        for (VirtualMoney virtualMoney : data) {
            VirtualMoney money = virtualMoneyDao.fetchByUserId(virtualMoney.userId);
            // Stored 10.0 with incoming 12.5 gives a negative compare, so the record is stored;
            // incoming 10.0 or 8.0 is skipped. Under Double.compare, a stored NaN counts as
            // greater than any number and is never replaced, while an incoming NaN replaces any
            // stored number.
            if (money == null || Double.compare(money.value, virtualMoney.value) < 0) {
                if (money != null) {
                    log("delete", money);
                }
                virtualMoneyDao.store(virtualMoney);
                log("add", virtualMoney);
            }
        }
        return true;
    }

}
