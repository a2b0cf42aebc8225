/*
 * Turns codes starting with opn_advncd_sttngs into a request to open AdvancedSettingsActivity.
 * After the shared debounce delay it pushes a success QrState onto the subject and then returns a
 * success result. That state passes no first map, the activity class, and a map holding the code
 * remainder and this handler's class. Other codes are rejected immediately.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler;

import de.dortevo.university.mobile.languageapplication.qrcode.QrCode;
import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;
import de.dortevo.university.mobile.languageapplication.ui.settings.AdvancedSettingsActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;

public class AdvancedSettingsHandler extends QrHandler {

    public AdvancedSettingsHandler(final int priority, final PublishSubject<QrState> state) {
        super(priority, state);
    }

    @Override
    public Maybe<QrResult> get(final String codeToProcess) {
        if (!codeToProcess.startsWith("opn_advncd_sttngs")) {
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
                        // replaceFirst takes a regex, but opn_advncd_sttngs/ holds no special
                        // characters, so it strips that literal text once: opn_advncd_sttngs/x
                        // yields x.
                        state.onNext(QrState.success(null, AdvancedSettingsActivity.class, new HashMap<String, Object>() {{
                            put("qrCodeAdvancedSettings", codeToProcess.replaceFirst("opn_advncd_sttngs/", ""));
                            put("handler", AdvancedSettingsHandler.class);
                        }}));

                        return QrResult.success();
                    }
                });
    }
}
