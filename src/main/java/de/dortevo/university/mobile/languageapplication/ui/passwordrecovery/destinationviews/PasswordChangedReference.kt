/*
 * Wraps a PasswordRecoveryViewModel as a one-argument (String) -> Unit function bound to
 * onPasswordChanged, carrying the name and JVM signature that function-reference equality and
 * reflection use.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews

import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PasswordChangedReference(viewModel: Any) : FunctionReferenceImpl(
    1, viewModel, PasswordRecoveryViewModel::class.java, "onPasswordChanged", "onPasswordChanged(Ljava/lang/String;)V", 0
), (String) -> Unit {
    /**
     * The receiver is held as Any, so it is cast back before forwarding; a receiver that is not a
     * PasswordRecoveryViewModel throws ClassCastException here.
     */
    override fun invoke(p0: String) {
        (receiver as PasswordRecoveryViewModel).onPasswordChanged(p0)
    }
}
