/*
 * Handles password recovery deeplinks: it checks the path on an io thread, keeps the matched code,
 * and then opens PasswordRecoveryActivity with that code as an extra through
 * DeeplinkActivityLauncher. The code is passed from the parsing step to the launching step through
 * secretCodeReference. The result is true when the path matched and false otherwise, including on
 * any error.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks

import android.content.Context
import android.content.Intent
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryActivity
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import org.jalvavo.instancefactory.Inject

class GoToPasswordRecovery : EntryPointHandler() {
    @Inject(type = ApplicationContext::class)
    private var context: WeakReference<Context>? = null

    private val secretCodeReference = AtomicReference<String?>()

    /**
     * The whole path must match, for example "/recovery/code=ab_12" keeps "ab_12", while
     * "/recovery/code=ab-12" gives false because the hyphen is outside the allowed characters.
     */
    private val pattern = Pattern.compile("^/recovery/code=([a-zA-Z0-9_]+)$")

    override fun doHandle(intentDataPath: String): Maybe<Boolean> {
        return Maybe.fromCallable {
            val matcher = pattern.matcher(intentDataPath)
            if (matcher.find()) {
                secretCodeReference.set(matcher.group(1))

                true
            } else {
                false
            }
        }
            .subscribeOn(Schedulers.io())
            .flatMap { result ->
                if (result) {
                    // A null reference or a cleared context throws here, and onErrorResumeWith
                    // turns that into false.
                    val context = context?.get()!!
                    Intent(context, PasswordRecoveryActivity::class.java)
                        .apply {
                            putExtra(
                                "passwordRecoveryCodeId",
                                secretCodeReference.get()
                            )
                        }
                        .run {
                            DeeplinkActivityLauncher.launch(context, this)
                        }
                }

                // Emitted after the launch call returns, so true means the path matched, not that
                // the activity opened.
                Maybe.just(result)
            }
            .onErrorResumeWith(Maybe.just(false))
    }
}
