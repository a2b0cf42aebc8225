/*
 * Serves as the base for bottom sheet dialogs that use a fragment-scoped view model and an RxJava
 * disposable container. After the view is created it runs the setup hooks in a fixed order. It
 * removes the sheet container's background when the dialog shows, and calls dispose on destroy.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.dortevo.university.mobile.languageapplication.tools.Dispenser

import io.reactivex.rxjava3.disposables.CompositeDisposable

abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment(), Dispenser {

    /**
     * Subclasses set this to false before onViewCreated to skip all four setup hooks.
     */
    protected var processInitialization = true

    override val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Resolved on first read through ViewModelProvider scoped to this fragment, then cached.
     */
    private val viewModelLazy = lazy { getViewModel(viewModelClass) }

    protected open val viewModel: BaseViewModel get() = viewModelLazy.value

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are set up after the UI hooks, so they can use views those hooks prepared.
        if (processInitialization) {
            initialize()
            initializeUi()
            initializeListeners()
            initialized()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            // Clearing the container background on show lets the content's own background appear.
            setOnShowListener {
                findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    ?.background = null
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }

    protected open fun initialize() {}

    protected open fun initialized() {}

    protected abstract fun initializeUi()

    protected abstract fun initializeListeners()

    protected abstract val viewModelClass: Class<out BaseViewModel>

    protected fun <T : ViewModel> getViewModel(modelClass: Class<T>): T =
        ViewModelProvider(this)[modelClass]

    /**
     * Scoped to the host activity, so its fragments share one instance.
     */
    protected fun <T : ViewModel> getActivityViewModel(modelClass: Class<T>): T =
        ViewModelProvider(requireActivity())[modelClass]
}
