/*
 * Screen for QR code scan info: it sets its layout and toolbar, shows the back control while
 * hiding coins, profile and language, and calls the view model's initialize after the base class's
 * initialized step. It registers no listeners.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode.info

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

class QrCodeScanInfoActivity : BaseActivity() {

    override val layoutResource: Int = R.layout.activity_qr_code_scan_info
    override val viewModelClass: Class<out BaseViewModel> = QrCodeScanInfoViewModel::class.java
    /**
     * A lazy cast of the base class value, which throws a ClassCastException on first use if that
     * value is not a QrCodeScanInfoViewModel.
     */
    override val viewModel by lazy { super.viewModel as QrCodeScanInfoViewModel }
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController by lazy { super.toolbarController as MainController }

    private val ui = object {
    }

    override fun initialized() {
        super.initialized()
        viewModel.initialize()
    }

    override fun initializeListeners() {
    }

    override fun initializeUi() {
        toolbarController.apply {
            backVisible = true
            coinsVisible = false
            profileVisible = false
            languageVisible = false
        }
    }
}
