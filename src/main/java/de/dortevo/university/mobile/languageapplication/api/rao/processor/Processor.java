/*
 * Sends an OkHttp request along one of three paths. A handler registered in RaoRegister takes over
 * both URL mapping and execution. Without one, a CDN redirect from CdnRegister, if it exists for
 * the URL, is executed directly. Otherwise the request goes out with an added User-Agent header
 * that describes the device.
 */
package de.dortevo.university.mobile.languageapplication.api.rao.processor;

import android.os.Build;

import de.dortevo.university.mobile.languageapplication.api.cdn.CdnRegister;

import java.io.IOException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Processor {

    public String url(String url) {
        return RaoRegister.transactionHandler != null ? RaoRegister.transactionHandler.url(url) : url;
    }

    public Response transaction(final OkHttpClient okHttpClient, final Request request) throws IOException {
        // Read once into a local, so the null check and the call see the same handler even if the
        // static field is reassigned in between.
        TransactionHandler transactionHandler = RaoRegister.transactionHandler;
        if (transactionHandler != null) {
            return transactionHandler.transaction(okHttpClient, request);
        }

        // A non-null redirected URL replaces the request URL and is sent without the User-Agent
        // header added below.
        String cdnUrl = CdnRegister.generateRedirectedUrl(request.url().toString());
        if (cdnUrl != null) {
            return okHttpClient.newCall(request.newBuilder().url(cdnUrl).build()).execute();
        }

        // Locale.ROOT keeps the %d digits ASCII whatever the device locale; the version is
        // followed by SDK level, release, manufacturer and model.
        String userAgent = String.format(
                Locale.ROOT,
                "Dortevo Languages %s Android (%d/%s; %s; %s)",
                "1.36.19.0",
                Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL
        );

        Request userAgentRequest = request.newBuilder().addHeader("User-Agent", userAgent).build();
        return okHttpClient.newCall(userAgentRequest).execute();
    }

}
