/*
 * Exports the consumer kit wrapper stored under the key "public" as a list of zero or one
 * elements, which the Exportable base class then processes. The default constructor takes the DAO
 * from the application database supplied by Fi.
 */
package de.dortevo.university.mobile.languageapplication.exchange.consumerkitwrapper;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ConsumerKitWrapperDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.exchange.ExportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Exportable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitWrapperExporter extends Exportable<ConsumerKitWrapper> {
    private final ConsumerKitWrapperDao consumerKitWrapperDao;

    public ConsumerKitWrapperExporter(final ConsumerKitWrapperDao consumerKitWrapperDao) {
        super();

        this.consumerKitWrapperDao = consumerKitWrapperDao;
    }

    public ConsumerKitWrapperExporter() {
        this(Fi.get(ApplicationDatabase.class).consumerKitWrapperDao());
    }

    @Override
    protected List<ConsumerKitWrapper> generate() throws ExportFailedException {
        // ConsumerKitWrapperImporter.merge fetches the same "public" key, so export and import act
        // on one key. If no wrapper is stored under it, the result is an empty list.
        ConsumerKitWrapper consumerKitWrapper = consumerKitWrapperDao.fetch("public");
        if (consumerKitWrapper != null) {
            return Arrays.asList(consumerKitWrapper);
        } else {
            return new ArrayList<>();
        }
    }
}
