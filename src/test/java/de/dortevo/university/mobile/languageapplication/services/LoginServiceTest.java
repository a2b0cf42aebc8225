/*
 * Drives LoginService against the backend of ApiTestCase and checks which user ends up active. A
 * successful sign-in replaces the anonymous user, and logout leaves a new anonymous user rather
 * than the earlier one. A wrong password fails with a UserLoginRequiresActionException whose
 * action is UNAUTHORIZED. After one online sign-in, a repeat sign-in still succeeds while the
 * authorization requests fail. A SET_PASSWORD action is resolved by keeping its token in
 * TemporaryDataKeeperManager and then calling setPasswordAndLogin. Each test seeds its account
 * with backend.addUser before any call.
 */
package de.dortevo.university.mobile.languageapplication.services;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserLoginRequiresActionException;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Sign in and out, as SignIn, SetPassword and the profile screens call LoginService. */
public class LoginServiceTest extends ApiTestCase {

    @Test
    public void signsInOverTheAnonymousUserAndOutToANewOne() {
        backend.addUser("anna", "Secret123", "anna@mail.example");
        // An anonymous user is registered first so that its id can later show that logout makes a
        // fresh user instead of restoring this one.
        User anonymous = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());

        User anna = await(Fi.get(LoginService.class).login("anna", "Secret123"));
        assertEquals("anna", anna.username);
        // Compares against the stored active user, not only the returned value, so the sign-in
        // must also have switched the device's active user.
        assertEquals(anna.userId, await(Fi.get(UserObservable.class).fetchActive()).userId);

        User after = await(Fi.get(LoginService.class).logout());
        assertTrue(Users.isAnonymous(after));
        // A different id from the first anonymous user proves logout created a new anonymous
        // account.
        assertNotEquals(anonymous.userId, after.userId);
        assertEquals(after.userId, await(Fi.get(UserObservable.class).fetchActive()).userId);
    }

    @Test
    public void wrongPasswordAsksForNoOfflineLogin() {
        backend.addUser("anna", "Secret123", "anna@mail.example");
        try {
            await(Fi.get(LoginService.class).login("anna", "Wrong123"));
            fail("signed in with a wrong password");
        } catch (RuntimeException e) {
            // The failure can come wrapped in other exceptions, so ExceptionChecker.getFirst
            // searches the chain for the action exception.
            UserLoginRequiresActionException action = ExceptionChecker.getFirst(e, UserLoginRequiresActionException.class);
            assertEquals("UNAUTHORIZED", action.getAction());
        }
    }

    @Test
    public void serverErrorFallsBackToTheStoredPassword() {
        backend.addUser("anna", "Secret123", "anna@mail.example");
        // The first sign-in runs while the backend answers, so the password has been used
        // successfully once before the outage.
        User online = await(Fi.get(LoginService.class).login("anna", "Secret123"));
        // From here on the backend fails requests under the authorization path, so the next login
        // cannot be answered online.
        backend.failRequests("/authorization/");

        User offline = await(Fi.get(LoginService.class).login("anna", "Secret123"));
        // The same user id shows the offline sign-in resolved to the account of the online one.
        assertEquals(online.userId, offline.userId);
    }

    @Test
    public void setsTheRequiredPasswordAndSignsIn() {
        backend.addUser("anna", "Secret123", "anna@mail.example");
        backend.requireAction("anna", "SET_PASSWORD");
        try {
            await(Fi.get(LoginService.class).login("anna", "Secret123"));
            fail("signed in without setting the password");
        } catch (RuntimeException e) {
            UserLoginRequiresActionException action = ExceptionChecker.getFirst(e, UserLoginRequiresActionException.class);
            assertEquals("SET_PASSWORD", action.getAction());
            // The token from the action's parameters must be kept here before setPasswordAndLogin
            // runs, because that call receives only the username and new password.
            Fi.get(TemporaryDataKeeperManager.class).setPasswordSetToken(action.getParameters().optString("token"));
        }

        assertEquals("anna", await(Fi.get(LoginService.class).setPasswordAndLogin("anna", "Changed123")).username);
        // The backend account now holds the new password, so the change reached the server and was
        // not only applied locally.
        assertEquals("Changed123", backend.account("anna").password);
    }
}
