package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.api.rao.ApiEndpointsRao;
import de.dortevo.university.mobile.languageapplication.Settings;
import org.junit.Test;

public class ExploreTest extends AppTestCase {
    @Test
    public void routes() throws Exception {
        System.out.println("root=" + Settings.rootApiEndpoint + " fi=" + org.jalvavo.instancefactory.Fi.get(ApiEndpointsRao.class).getRootApi());
        org.jalvavo.instancefactory.InstanceFactory.clear();
        System.out.println("root=" + Settings.rootApiEndpoint + " fi=" + org.jalvavo.instancefactory.Fi.get(ApiEndpointsRao.class).getRootApi());
    }
}
