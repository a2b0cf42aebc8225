/*
 * Hosts the teacher documentation screen. It binds the activity_documentation layout and its view
 * model, and sets up the shared top toolbar to show only a back button and the documentation
 * title. Pressing back closes the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.documentation

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

class DocumentationActivity : BaseActivity() {
    override val layoutResource: Int = R.layout.activity_documentation

    override val viewModelClass: Class<DocumentationActivityViewModel> =
        DocumentationActivityViewModel::class.java

    /**
     * Casts the base's view model lazily. The first access throws ClassCastException if the base
     * built a different type.
     */
    override val viewModel: DocumentationActivityViewModel by lazy {
        super.viewModel as DocumentationActivityViewModel
    }

    override val toolbar: Toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }

    override val toolbarController: MainController by lazy {
        super.toolbarController as MainController
    }

    override fun initializeUi() {}

    /**
     * The toolbar is set up here because initializeUi is empty. Back only calls finish, which
     * returns to whatever started this activity.
     */
    override fun initializeListeners() {
        toolbarController.backVisible = true
        toolbarController.coinsVisible = false
        toolbarController.profileVisible = false
        toolbarController.languageVisible = false
        toolbarController.titleTextVisible = true
        toolbarController.label = getString(R.string.teacher_center_documentation)

        toolbarController.backListener = {
            finish()
        }
    }
}
