/*
 * Hosts one toolbar controller inside a ConstraintLayout, picked either from the header_type XML
 * attribute or by a later call to initialize. The chosen controller inflates its layout into this
 * view and keeps a reference to the hosting activity, and view and controller then expose what it
 * built. Only the first initialize call has any effect, and destroy passes teardown on to the
 * controller.
 */
package de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherSpotServerController

class Toolbar : ConstraintLayout {

    enum class Type {
        MAIN,
        M3SIMPLE,
        TEACHER,
        TEACHER_SPOT_SERVER
    }

    private var _initialized = false
    val initialized: Boolean
        get() = _initialized
    private var _controller: ToolbarBaseController? = null
    val view: View?
        get() = _controller?.view
    val controller: ToolbarBaseController?
        get() = _controller
    /**
     * Yields null when there is no controller or it is not a T, so callers can skip an explicit
     * cast.
     */
    inline fun <reified T> controller() = controller as? T

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        try {
            // header_type is read as an index into Type's declaration order, so 1 selects
            // M3SIMPLE. A missing attribute gives -1 and leaves the toolbar uninitialized. Any
            // exception, such as a context that cannot be cast to AppCompatActivity, is swallowed
            // so inflation still completes.
            context.theme.obtainStyledAttributes(attrs, R.styleable.Toolbar, 0, 0).apply {
                val headerTypes = Type.values()
                val headerType = getInt(R.styleable.Toolbar_header_type, -1)
                if (headerType >= 0 && headerType < headerTypes.size) initialize(headerTypes[headerType])
            }
        } catch (exc: Exception) {
        }
    }

    fun initialize(type: Type): Toolbar {
        if (!_initialized) {
            // The flag is set before the controller is built, so a later call is ignored even if
            // this one threw.
            _initialized = true
            _controller = when (type) {
                Type.MAIN -> MainController()
                Type.TEACHER -> TeacherMainController()
                Type.M3SIMPLE -> M3SimpleController()
                Type.TEACHER_SPOT_SERVER -> TeacherSpotServerController()
                else -> null
            }?.apply {
                // The view's context must be an AppCompatActivity. The controller inflates its
                // layout as a child of this toolbar.
                init(context as AppCompatActivity, this@Toolbar)
            }
        }
        return this
    }

    fun destroy() {
        _controller?.destroy()
    }

}
