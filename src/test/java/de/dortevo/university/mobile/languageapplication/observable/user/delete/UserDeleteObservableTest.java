/*
 * Walks one signed-in account through the deletion cycle of UserDeleteObservable: its status first
 * allows a request, a request moves the backend account to DELETE_STATUS_WAITING where only
 * cancelling is offered, and a cancel moves it to DELETE_STATUS_CANCELLED where a new request is
 * allowed again. Each step checks both the status the client gets back and the one stored on the
 * backend.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.delete;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Account deletion as EditUserProfile asks for it, cancels it and reads its status. */
public class UserDeleteObservableTest extends ApiTestCase {

    @Test
    public void requestsAndCancelsTheDeletionOfTheAccount() {
        backend.addUser("anna", "Secret123", "anna@mail.example");
        User anna = await(Fi.get(UserAuthenticationObservable.class).loginPersonal("anna", "Secret123"));
        UserDeleteObservable delete = Fi.get(UserDeleteObservable.class);
        assertTrue(Users.canMakeDeleteRequest(await(delete.deleteStatus(anna)).status));

        assertTrue(Users.canMakeCancelDeleteRequest(await(delete.deleteRequest(anna)).status));
        assertEquals(Users.DELETE_STATUS_WAITING, backend.account("anna").deleteStatus);
        // A fresh status fetch must agree with what the request returned.
        assertTrue(Users.canMakeCancelDeleteRequest(await(delete.deleteStatus(anna)).status));

        assertTrue(Users.canMakeDeleteRequest(await(delete.cancelDeleteRequest(anna)).status));
        assertEquals(Users.DELETE_STATUS_CANCELLED, backend.account("anna").deleteStatus);
    }
}
