/*
 * Shows an imprint screen with a back button and no close button. initialize creates the lateinit
 * ui holder, whose fields look up their views when it is built; initializeUi hides the header
 * close button and initializeListeners makes the back button finish the activity. Both of those
 * hooks read ui, so they must run after initialize.
 */
package de.dortevo.university.mobile.languageapplication.ui.impressum

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.annotation.LayoutRes

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity

class ImpressumActivity : BaseActivity() {

    private lateinit var ui: UIObjects

    @LayoutRes
    override val layoutResource: Int = R.layout.activity_impressum

    override val viewModelClass: Class<ImpressumViewModel> =
        ImpressumViewModel::class.java

    /**
     * Casts the view model provided by BaseActivity on first access and keeps the result, so the
     * cast happens only once.
     */
    override val viewModel: ImpressumViewModel by lazy { super.viewModel as ImpressumViewModel }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        ui.headerClose.visibility = View.GONE
    }

    override fun initializeListeners() {
        ui.headerBack.setOnClickListener { finish() }
    }

    private inner class UIObjects {
        val headerBack: ImageButton = findViewById(R.id.headerBack)
        val headerClose: ImageButton = findViewById(R.id.headerClose)

        @Suppress("unused")
        val impressumText: TextView = findViewById(R.id.impressumText)
    }
}
