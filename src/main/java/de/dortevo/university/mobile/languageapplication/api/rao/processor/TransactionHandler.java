package de.dortevo.university.mobile.languageapplication.api.rao.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs a request as a loop of attempts until again() returns false. Subclasses decide how each
 * attempt is prepared and judged.
 */
public abstract class TransactionHandler {

    protected OkHttpClient okHttpClient;
    private Request request;

    public abstract String url(String url);

    /**
     * Stores the client and request before reset(), so per-call state is cleared before the first
     * attempt runs. One call at a time: the client, the request and the subclasses' per-call
     * state are fields, which a concurrent call would swap (its response went to the other caller).
     */
    public synchronized Response transaction(final OkHttpClient okHttpClient, final Request request) throws IOException {
        this.okHttpClient = okHttpClient;
        this.request = request;

        reset();
        return proceed();
    }

    @Nullable
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    protected OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    @NonNull
    protected Response proceed() throws IOException {
        // Only the result of the last attempt is returned. Earlier handleResponse results are
        // overwritten.
        Response response = null;

        // repeat until the handler no longer asks for another attempt
        boolean again;
        do {
            Response intermediateResponse = execute();

            response = handleResponse(intermediateResponse);

            again = again();
        } while (again);

        // A null from the final handleResponse becomes an IOException with no message.
        if (response == null) throw new IOException();

        return response;
    }

    @NonNull
    protected abstract Request prepareRequest(Request request);

    @NonNull
    protected Response execute() throws IOException {
        // Each attempt starts from the original request, not from the request prepared for the
        // previous attempt.
        return execute(prepareRequest(request));
    }

    @NonNull
    protected Response execute(final Request preparedRequest) throws IOException {
        return getOkHttpClient().newCall(preparedRequest).execute();
    }

    @Nullable
    protected abstract Response handleResponse(final Response response) throws IOException;

    protected abstract boolean again() throws IOException;

    protected abstract void reset();

}
