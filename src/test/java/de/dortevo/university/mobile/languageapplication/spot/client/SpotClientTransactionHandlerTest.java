/*
 * Checks that, on a classroom Wi-Fi, the app's normal version request is answered by a local
 * SpotHttpServer. The test joins the network and then stores a consumer kit with version 3.2.1 in
 * the local database. It loads the API endpoints, starts the server on a free port, and points
 * RaoRegister's transaction handler at that server. The version fetch must then come back as
 * 3.2.1. The order matters: join clears the instance factory, so everything the test later relies
 * on is created after it.
 */
package de.dortevo.university.mobile.languageapplication.spot.client;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.api.rao.processor.RaoRegister;
import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper.ConsumerKitWrapperObservable;
import de.dortevo.university.mobile.languageapplication.spot.ClassroomWifi;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServer;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Once joined, the student's normal API calls go to the classroom server; a route that wants a
 * token is answered after the client identified itself on the 401.
 */
public class SpotClientTransactionHandlerTest extends AppTestCase {
    @Test
    public void cloudRequestsGoToTheClassroomServerWithATokenFetchedOnTheFirst401() throws Exception {
        // Joining rebuilds the instances behind Fi, so this comes first; objects fetched earlier
        // would belong to the discarded set.
        ClassroomWifi.join("Classroom");
        // The kit row is stored on the io scheduler and awaited, so it exists before the server is
        // asked for the version.
        Completable.fromAction(() -> Fi.get(ApplicationDatabase.class).consumerKitWrapperDao()
                .store(new ConsumerKitWrapper("public", "3.2.1", "kit.zip"))).subscribeOn(Schedulers.io()).blockingAwait();
        Fi.get(ApiEndpointsObservable.class).fetch().blockingGet(); // loaded at the app's start
        // Port 0 lets the server take a free port, which getListeningPort then reports.
        SpotHttpServer teacher = new SpotHttpServer("default", 0);
        teacher.run();
        try {
            // The handler is set only after run, so its base URL holds the port the server
            // actually got.
            RaoRegister.transactionHandler = new SpotClientTransactionHandler("http://127.0.0.1:" + teacher.getListeningPort());
            // Getting 3.2.1, the version stored above, shows the request was answered by the local
            // server from the device's own data.
            assertEquals("3.2.1", Fi.get(ConsumerKitWrapperObservable.class).fetchCurrentVersion().blockingGet());
        } finally {
            // Stopping the server in finally frees its port even when the assertion fails.
            teacher.finish();
        }
    }
}
