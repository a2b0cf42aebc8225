/*
 * Checks the latest release version, downloads its APK once, and keeps the stored APK when the
 * release requests fail.
 */
package de.dortevo.university.mobile.languageapplication.observable.releaseapk;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ReleaseApkUndefinedException;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Update information: whether a newer app release is out (DownloadsDetails) and its APK kept for sharing. */
public class ReleaseApkObservableTest extends ApiTestCase {

    @Test
    public void fetchesTheNewReleaseOnceAndKeepsItWhenOffline() {
        ReleaseApkObservable releases = Fi.get(ReleaseApkObservable.class);
        assertEquals("1.36.19.1", await(releases.fetchLatestVersion()));
        // Before the download a newer version counts as available.
        assertTrue(await(releases.checkForAnotherVersionAvailable()));

        String apk = await(releases.ensureLatestVersion());
        assertTrue(await(Fi.get(AssetsObservable.class).fetchLocalAssetAsFile(apk)).length() > 0);
        // After ensureLatestVersion stores the APK, which must be non-empty, the same release no
        // longer counts as another version.
        assertFalse(await(releases.checkForAnotherVersionAvailable()));

        // From here on, requests to the release path fail.
        backend.failRequests("/releases/");
        try {
            await(releases.checkForAnotherVersionAvailable());
            fail("a release was found without the server");
        } catch (RuntimeException e) {
            // The failure may be wrapped; ExceptionChecker looks for ReleaseApkUndefinedException
            // in the cause chain.
            assertTrue(ExceptionChecker.exists(e, ReleaseApkUndefinedException.class));
        }
        // Even with the server failing, ensureLatestVersion returns the stored APK under the same
        // name.
        assertEquals(apk, await(releases.ensureLatestVersion()));
    }
}
