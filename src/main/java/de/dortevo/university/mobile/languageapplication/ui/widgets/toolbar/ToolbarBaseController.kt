/*
 * Defines the shared lifecycle for toolbar controllers. init stores the activity weakly, inflates
 * the subclass layout into the parent, and then calls initialize, initializeListeners and
 * initialized in that order. Subclasses supply the layout id and those three hooks, and can count
 * on view and resources being set before any hook runs. Subscriptions are collected in a lazily
 * created CompositeDisposable, and destroy calls dispose.
 */
package de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import de.dortevo.university.mobile.languageapplication.tools.Dispenser
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.lang.ref.WeakReference

abstract class ToolbarBaseController : Dispenser {

    companion object {
        const val ACTION_DO_NOTHING = "doNothing"
        const val ACTION_NAVIGATE = "navigate"
        const val ACTION_CLEAN_NAVIGATE = "cleanNavigate"
        const val ACTION_FINISH = "finish"
        const val ACTION_BACK = "back"
    }

    override val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * Held weakly so the controller does not keep a finished activity alive.
     */
    protected var activity: WeakReference<AppCompatActivity?>? = null
    var view: View? = null
    /**
     * When a subclass sets this to true, init pads the inflated view by the system bar and display
     * cutout insets.
     */
    protected open var applyInsets = false
    var resources: Resources? = null

    open fun destroy() {
        this.dispose()
    }

    protected abstract fun getLayoutResourceId(): Int
    protected abstract fun initialize()
    protected abstract fun initializeListeners()
    protected abstract fun initialized()

    fun init(activity: AppCompatActivity, parent: ViewGroup): View {
        this.activity = WeakReference(activity)
        // With attachToRoot true, inflate returns the parent rather than the inflated layout's
        // root, so view refers to the parent ViewGroup.
        this.view = LayoutInflater.from(parent.context).inflate(
            getLayoutResourceId(),
            parent,
            true
        )

        this.resources = parent.context.resources

        if (applyInsets) {
            view?.let {
                ViewCompat.setOnApplyWindowInsetsListener(it) { view, insets ->
                    val systemBars =
                        insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() or
                                    WindowInsetsCompat.Type.displayCutout()
                        )
                    // Each side takes the combined inset, so a 24px status bar gives top padding
                    // 24 and replaces any earlier padding. Elevation is cleared, and the insets
                    // are returned unconsumed.
                    view.updatePadding(
                        left = systemBars.left,
                        top = systemBars.top,
                        right = systemBars.right,
                        bottom = systemBars.bottom,
                    )
                    view.elevation = 0f
                    insets
                }
            }
        }

        // The hooks run in this fixed order, so listeners can use objects that initialize created.
        initialize()
        initializeListeners()
        initialized()
        return view!!
    }

}
