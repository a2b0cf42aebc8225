/*
 * Handles codes starting with the mesh scan URL prefix by routing to ScanMeshQrCodeActivity. Once
 * the shared debounce delay has passed, a success QrState is emitted and a success result follows.
 * That state carries only the code's remainder under random, the activity class and a null second
 * map. Any other code is rejected without delay.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler;

import de.dortevo.university.mobile.languageapplication.qrcode.QrCode;
import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;
import de.dortevo.university.mobile.languageapplication.ui.scanmeshqrcode.ScanMeshQrCodeActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.HashMap;

public class MeshScanHandler extends QrHandler {

    public MeshScanHandler(final int priority, final PublishSubject<QrState> state) {
        super(priority, state);
    }

    @Override
    public Maybe<QrResult> get(final String codeToProcess) {
        if (!codeToProcess.startsWith("https://mesh.languageapp.example/scan/")) {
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
                            // replace strips every literal occurrence of the prefix, so the prefix
                            // followed by xyz yields xyz.
                            put("random", codeToProcess.replace("https://mesh.languageapp.example/scan/", ""));
                        }}, ScanMeshQrCodeActivity.class, null));

                        return QrResult.success();
                    }
                });
    }
}
