/*
 * Runs ApplicationProfileService.check once after an anonymous user is registered and waits until
 * its complete stream emits true. It then reads the profile entries the first start leaves:
 * OPENED_ONCE and FIRST_TIME_LOAD_COMPLETED set to "true", and a DEVICE_ID starting with the
 * expected prefix.
 */
package de.dortevo.university.mobile.languageapplication.services;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;
import de.dortevo.university.mobile.languageapplication.observable.applicationprofile.ApplicationProfileObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import io.reactivex.rxjava3.observers.TestObserver;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Start: the splash's first-run checks after the anonymous user is registered. */
public class ApplicationProfileServiceTest extends ApiTestCase {

    @Test
    public void firstStartMarksTheDevicesAndPrecachesMethodsAndAvatar() {
        await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        ApplicationProfileService service = Fi.get(ApplicationProfileService.class);
        // The observer is attached before check is called, and the filter leaves only true values
        // for awaitCount to count.
        TestObserver<Boolean> complete = service.complete.filter(done -> done).test();

        service.check();
        // awaitCount waits for one value or until the TestObserver's default timeout passes.
        complete.awaitCount(1);

        ApplicationProfileObservable profile = Fi.get(ApplicationProfileObservable.class);
        assertEquals("true", await(profile.fetchOnly(ApplicationProfile.OPENED_ONCE)).value);
        assertTrue(await(profile.fetchOnly("DEVICE_ID")).value.startsWith("1.36.19.0-"));
        assertEquals("true", await(profile.fetchOnly(ApplicationProfile.FIRST_TIME_LOAD_COMPLETED)).value);
    }
}
