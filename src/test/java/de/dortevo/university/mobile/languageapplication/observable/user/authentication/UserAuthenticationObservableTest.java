/*
 * Drives UserAuthenticationObservable, looked up through Fi, against the backend stub of
 * ApiTestCase: anonymous registration, turning that anonymous user into a named account, password
 * recovery through a mailed code, edits to name, mail and password, and sign-in by secret code.
 * Tests that need an existing account seed it with backend.addUser first. Results are then checked
 * both on the returned User and on the account the backend stores, so a test passes only when
 * client and server agree.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.authentication;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.api.map.PasswordResetParser;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.UpdatePassword;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserAlreadyExistsException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserCreationFailedException;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Anonymous user at start, register, password recovery, profile edits, and their error paths. */
public class UserAuthenticationObservableTest extends ApiTestCase {

    @Test
    public void registersAnActiveAnonymousUserWithAnOnlineProfile() {
        // Registering anonymously also makes this user the active one, which the next lines read
        // back through UserObservable and the backend's account record.
        User user = await(auth().registerAnonymous());

        assertTrue(Users.isAnonymous(user));
        assertEquals(user.userId, await(Fi.get(UserObservable.class).fetchActive()).userId);
        assertNotNull(backend.account(user.username).languageCode);
    }

    @Test
    public void signUpTurnsTheAnonymousUserIntoTheNewAccount() {
        // The anonymous user comes first because the sign-up below is expected to keep its userId
        // rather than create a second user.
        User anonymous = await(auth().registerAnonymous());
        assertTrue(await(auth().usernameAvailable("bert")));

        User bert = await(auth().registerPersonal("bert", "Secret123", "bert@mail.example"));

        assertEquals(anonymous.userId, bert.userId);
        assertTrue(Users.isSignedUp(await(Fi.get(UserObservable.class).fetchActive())));
        // The same name is now reported as taken, so availability is asked of the backend again
        // and not kept from the earlier true.
        assertFalse(await(auth().usernameAvailable("bert")));
    }

    @Test
    public void signUpErrorsTellATakenNameFromAServerError() {
        // signUpError registers "Bert" while "bert" is seeded, and the test expects that collision
        // to raise UserAlreadyExistsException.
        backend.addUser("bert", "Secret123", null);
        assertTrue(ExceptionChecker.isLast(signUpError(), UserAlreadyExistsException.class));

        // With the users endpoint failing, the same call must raise UserCreationFailedException
        // instead, which tells a server error apart from a taken name.
        backend.failRequests("/authorization/api/v1/users");
        assertTrue(ExceptionChecker.isLast(signUpError(), UserCreationFailedException.class));
    }

    /**
     * Returns the RuntimeException the sign-up raised. A sign-up that succeeds throws an
     * AssertionError, which is an Error and so passes the catch.
     */
    private Throwable signUpError() {
        try {
            await(auth().registerPersonal("Bert", "Other123", null));
        } catch (RuntimeException e) {
            return e;
        }
        throw new AssertionError("signed up twice");
    }

    @Test
    public void recoversThePasswordWithTheMailedCode() {
        backend.addUser("anna", "Secret123", "anna@mail.example");

        assertEquals("anna@mail.example", await(auth().sendEmailPasswordRecoveryCode("anna")));
        String link = backend.recoveryLinks().get(0);
        // Keeps everything after the "/recovery/code=" marker; a link ending in
        // "/recovery/code=abc" yields "abc".
        String code = link.substring(link.indexOf("/recovery/code=") + "/recovery/code=".length());

        assertTrue(new PasswordResetParser(await(auth().setNewPassword("Changed123", code))).isSuccess());
        // A second reset with the same code must be refused, so each code works only once.
        assertTrue(new PasswordResetParser(await(auth().setNewPassword("Again1234", code))).isCodeIncorrect());
        // Logging in with "Changed123" shows the first reset took effect despite the refused
        // second one.
        assertEquals("anna", await(auth().loginPersonal("anna", "Changed123")).username);
    }

    @Test
    public void editsNameMailAndPasswordOfTheSignedInUser() {
        backend.addUser("anna", "Secret123", "anna@mail.example");
        User anna = await(auth().loginPersonal("anna", "Secret123"));

        // Each update returns the refreshed user, which is passed to the next call; the password
        // in RegistrableUser is the account's current one.
        anna = await(auth().updateUsername(anna, new RegistrableUser("annie", "Secret123")));
        anna = await(auth().updateEmail(anna, new RegistrableUser(anna.userId, "annie", "Secret123", "annie@mail.example")));
        anna = await(auth().updatePassword(anna, new UpdatePassword("Secret123", "Changed123")));

        assertEquals("annie", await(Fi.get(UserObservable.class).fetchActive()).username);
        assertEquals("annie@mail.example", backend.account("annie").email);
        assertEquals("Changed123", backend.account("annie").password);
    }

    @Test
    public void editWithAWrongPasswordChangesNothing() {
        backend.addUser("anna", "Secret123", "anna@mail.example");
        User anna = await(auth().loginPersonal("anna", "Secret123"));
        try {
            await(auth().updateUsername(anna, new RegistrableUser("annie", "Wrong123")));
            // fail throws an AssertionError, which the RuntimeException catch below does not take,
            // so a rename that goes through still fails the test.
            fail("renamed with a wrong password");
        } catch (RuntimeException expected) {
            assertEquals("anna", await(Fi.get(UserObservable.class).fetchActive()).username);
        }
    }

    @Test
    public void aDottedUsernameSignsInAgainWithItsKeptSecretCode() {
        backend.addUser("anna.berg", "Secret123", null);
        // The username holds a dot, and sign-in uses the secret code the backend keeps for it;
        // refreshing that code must then return an access token.
        User anna = await(auth().loginWithSecretCode(backend.secretCode("anna.berg")));

        assertNotNull(await(auth().refreshSecretCode(anna)).accessToken);
    }

    /**
     * Looks the observable up through Fi on every call instead of holding it in a field.
     */
    private static UserAuthenticationObservable auth() {
        return Fi.get(UserAuthenticationObservable.class);
    }
}
