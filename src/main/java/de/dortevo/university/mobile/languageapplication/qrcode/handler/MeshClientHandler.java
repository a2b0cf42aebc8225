/*
 * Handles codes starting with the mesh client URL prefix by opening MeshActivity in the client
 * role. After the debounce delay it emits a success QrState and returns success; other codes are
 * rejected at once. The state's first map sets role to client, hideHeader to true and random to
 * the rest of the code, alongside the activity class and a null second map.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler;

import de.dortevo.university.mobile.languageapplication.qrcode.QrCode;
import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;
import de.dortevo.university.mobile.languageapplication.ui.mesh.MeshActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.HashMap;

public class MeshClientHandler extends QrHandler {

    public MeshClientHandler(final int priority, final PublishSubject<QrState> state) {
        super(priority, state);
    }

    @Override
    public Maybe<QrResult> get(final String codeToProcess) {
        if (!codeToProcess.startsWith("https://mesh.languageapp.example/client/")) {
            return QrResult.reject();
        }

        return handle(codeToProcess);
    }

    private Maybe<QrResult> handle(final String codeToProcess) {
        return Maybe.just(codeToProcess)
                .delay(QrCode.DEFAULT_DEBOUNCE, QrCode.DEFAULT_TIME_UNIT)
                .flatMap(new Function<String, MaybeSource<QrResult>>() {
                    @Override
                    public MaybeSource<QrResult> apply(final String codeToProcess) {
                        state.onNext(QrState.success(new HashMap<String, Serializable>() {{
                            put("role", "client");
                            put("hideHeader", true);
                            // String.replace removes every literal occurrence of the prefix, not
                            // only the leading one; the prefix followed by abc123 gives a random
                            // value of abc123.
                            put("random", codeToProcess.replace("https://mesh.languageapp.example/client/", ""));
                        }}, MeshActivity.class, null));

                        return QrResult.success();
                    }
                });
    }
}
