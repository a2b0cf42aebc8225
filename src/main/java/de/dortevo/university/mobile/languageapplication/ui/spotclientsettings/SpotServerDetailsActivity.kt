/*
 * Shows the details of one spot server, which arrives in the intent extra "spotServer". It renders
 * the server's name, IP, feature and option tags, and a status line whose colour and text follow a
 * float status code. initialize hands the server to the view model. initializeListeners then
 * subscribes to the view model's state, next, qrCode and spotServer streams and pushes each value
 * into the views held by UIObjects. State strings either navigate away or toggle the progress bar.
 * The forget and QR code actions reach the view model through dialogs built here.
 */
package de.dortevo.university.mobile.languageapplication.ui.spotclientsettings

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.google.android.flexbox.FlexboxLayout
import de.dortevo.university.consumerkit.util.inflate
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.feature.Features
import de.dortevo.university.mobile.languageapplication.spot.option.SpotOptions
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView

class SpotServerDetailsActivity : BaseActivity() {

    /**
     * The colours are resolved on first use, because resources are not available while the
     * activity object is still being constructed.
     */
    private val blueColor by lazy { ContextCompat.getColor(this, R.color.ak_primary_color) }
    private val greyColor by lazy { ContextCompat.getColor(this, R.color.ak_disabled_font_color) }
    private val lightBlue by lazy { ContextCompat.getColor(this, R.color.ak_lighten_blue_color) }

    /**
     * initialize sets this for status 3.5 and initialized reads it, so initialize must run before
     * initialized or the forget row stays visible.
     */
    private var hideForgetButton: Boolean = false

    /**
     * This is assigned only by the next stream. If a "cleanRedirect" state arrives before next has
     * emitted, reading it throws UninitializedPropertyAccessException.
     */
    internal lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * initializeUi creates this. initialized and every listener read it, so they depend on
     * initializeUi having run first.
     */
    internal lateinit var ui: UIObjects

    override val layoutResource: Int = R.layout.activity_spot_server_details

    override val viewModelClass: Class<SpotServerDetailsViewModel> = SpotServerDetailsViewModel::class.java

    /**
     * The cast is deferred to first access and throws ClassCastException if the base class holds a
     * different view model type.
     */
    override val viewModel: SpotServerDetailsViewModel by lazy {
        super.viewModel as SpotServerDetailsViewModel
    }

    override fun onDestroy() {
        // The view model is torn down before the base class runs its own destroy logic.
        viewModel.destroy()
        super.onDestroy()
    }

    override fun initialize() {
        // as? gives null both when the extra is missing and when it has another type. In either
        // case the screen backs out without initializing the view model.
        val spotServer = intent.getSerializableExtra("spotServer") as? SpotServerData
        if (spotServer != null) viewModel.initialize(spotServer)
        else onBackPressedDispatcher.onBackPressed()

        // The safe call makes a null server compare unequal, so hideForgetButton stays false. 3.5F
        // is exactly representable, so the equality test is reliable.
        if (spotServer?.status == 3.5F) {
            hideForgetButton = true
        }
    }

    override fun initializeUi() {
        ui = UIObjects()
    }

    override fun initialized() {
        ui.forgetServerTextView.visibility = if (hideForgetButton) View.GONE else View.VISIBLE
        ui.separator2.visibility = if (hideForgetButton) View.GONE else View.VISIBLE
    }

    override fun initializeListeners() {
        // The same state stream is split in two by States.shallThrottle. Throttled values drive
        // navigation and the rest drive the spinner. Strings that match no branch are ignored in
        // both.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .subscribeUiThread(this) { value: String ->
                when (value) {
                    "cleanRedirect" -> startCleanRedirect(nextActivity)
                    "complete" -> finish()
                }
            })
        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) { value: String ->
                when (value) {
                    "loading" -> ui.loading.visibility = View.VISIBLE
                    "ready" -> ui.loading.visibility = View.GONE
                    "error" -> ui.loading.visibility = View.GONE
                }
            })

        // This only stores a class, so it subscribes without switching to the UI thread.
        subscription(viewModel.next.subscribe { nextActivity = it })

        subscription(viewModel.qrCode.subscribeUiThread(this) { bitmap: Bitmap ->
            this.showQrCodeDialog(bitmap)
        })
        // Each emission redraws the whole card. It is the only place the status code decides
        // colours, texts and which sections are shown.
        subscription(
            viewModel.spotServer.subscribeUiThread(this) { value: SpotServerData ->
                val data = value
                ui.nameTextView.text = data.name
                ui.ipInfoTextView.text = data.ip

                // features and options are not shown while the server is being checked
                if (data.status != 4.5F) {
                    // When either parsed list is empty, its layout gets a single grey placeholder
                    // tag instead of nothing.
                    val features = Features.parse(data.features)
                    val options = SpotOptions.parse(data.options)

                    if (features.isEmpty()) {
                        addEmptyTextView(this.ui.featuresInfoLayout)
                    } else {
                        this.bindTags(
                            features.map { feature -> feature.name },
                            this.ui.featuresInfoLayout
                        )
                    }
                    if (options.isEmpty()) {
                        addEmptyTextView(this.ui.optionsInfoLayout)
                    } else {
                        // Each option becomes one tag label. An option whose value is null shows
                        // only its key name. A key named VOLUME with value 3 becomes "VOLUME: 3".
                        val list = mutableListOf<String>()

                        for (opt in options) {
                            val value = opt.value

                            if (value == null) {
                                list.add(opt.key.name)
                            } else {
                                list.add(opt.key.name + ": " + opt.value)
                            }

                        }

                        this.bindTags(
                            list,
                            this.ui.optionsInfoLayout
                        )
                    }
                }

                // Status 1.0, 2.0 and 3.0 are shown in blue, 4.5 in light blue, and 4.0 and
                // anything else in grey. Status 3.5 falls into the else branch and is shown as
                // unknown.
                when (data.status) {
                    3.0F -> {
                        ui.statusTextView.setTextColor(blueColor)
                        ui.statusTextView.setText(R.string.spot_client_settings_spot_server_online)

                        ImageViewCompat.setImageTintList(ui.spotIcon, ColorStateList.valueOf(blueColor))
                    }

                    1.0F -> {
                        ui.statusTextView.setTextColor(blueColor)
                        ui.statusTextView.setText(R.string.spot_client_settings_spot_server_connected)

                        ImageViewCompat.setImageTintList(ui.spotIcon, ColorStateList.valueOf(blueColor))
                    }

                    4.5F -> {
                        ui.statusTextView.setTextColor(lightBlue)
                        ui.statusTextView.setText(R.string.spot_client_settings_spot_server_checking)

                        ImageViewCompat.setImageTintList(ui.spotIcon, ColorStateList.valueOf(lightBlue))
                    }

                    2.0F -> {
                        ui.statusTextView.setTextColor(blueColor)
                        ui.statusTextView.setText(R.string.spot_client_settings_spot_server_connecting)

                        ImageViewCompat.setImageTintList(ui.spotIcon, ColorStateList.valueOf(blueColor))
                    }

                    4.0F -> {
                        ui.statusTextView.setTextColor(greyColor)
                        ui.statusTextView.setText(R.string.spot_client_settings_spot_server_offline)

                        ImageViewCompat.setImageTintList(ui.spotIcon, ColorStateList.valueOf(greyColor))
                    }

                    else -> {
                        ui.statusTextView.setTextColor(greyColor)
                        ui.statusTextView.setText(R.string.spot_client_settings_spot_server_unknown)

                        ImageViewCompat.setImageTintList(ui.spotIcon, ColorStateList.valueOf(greyColor))
                    }
                }

                // While checking (4.5), the handler returns here. detailsGroup and the tag layouts
                // keep whatever state an earlier emission left.
                if (data.status == 4.5F) {
                    return@subscribeUiThread
                }

                // Details are shown only for status 1.0 and 3.0. Status 2.0, 4.0 and unknown codes
                // hide them.
                ui.detailsGroup.visibility =
                    if (data.status == 1.0F || data.status == 3.0F) View.VISIBLE
                    else View.GONE
            }
        )

        ui.toolbarBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        ui.serverQrCodeTextView.setOnClickListener { viewModel.showQRCode() }
        ui.forgetServerTextView.setOnClickListener {
            showDeleteConfirmationPopup()
        }
    }

    /**
     * This replaces all children with one inflated tag per string. It relies on the tag layout's
     * root being a TextView, which becomes the newest child. An empty list leaves the layout
     * empty.
     */
    internal fun bindTags(
        tags: List<String>,
        flexboxLayout: FlexboxLayout,
    ) {
        flexboxLayout.removeAllViews()
        tags.forEach {
            flexboxLayout.inflate(R.layout.layout_spot_server_tag_text, true)
            (flexboxLayout.getChildAt(flexboxLayout.childCount - 1) as TextView).text = it
        }
    }

    /**
     * This clears the layout and adds one tag restyled as a placeholder, with grey background,
     * grey text and the empty text.
     */
    internal fun addEmptyTextView(flexboxLayout: FlexboxLayout) {
        flexboxLayout.removeAllViews()
        flexboxLayout.inflate(R.layout.layout_spot_server_tag_text, true)
        (flexboxLayout.getChildAt(flexboxLayout.childCount - 1) as TextView).apply {
            setText(R.string.spot_client_settings_spot_server_empty)
            setBackgroundResource(R.drawable.shape_rounded_8_full_light_grey)
            setTextColor(ContextCompat.getColor(this@SpotServerDetailsActivity, R.color.ak_disabled_font_color))
        }
    }

    /**
     * Only the positive button calls viewModel.forget(). Cancel, the back key and tapping outside
     * do nothing beyond dismissing the dialog.
     */
    private fun showDeleteConfirmationPopup() {
        // create alert dialog
        val builder = AlertDialog.Builder(this)

        builder.setIcon(R.drawable.ic_alert_orange_24dp)

        builder.setTitle(getString(R.string.spot_client_settings_spot_server_confirm_delete_title))
        builder.setMessage(getString(R.string.spot_client_settings_spot_server_confirm_delete_body))
        builder.setPositiveButton(getString(R.string.spot_client_settings_spot_server_confirm_delete_ok)) { _, _ ->
            viewModel.forget()
        }
        builder.setNegativeButton(getString(R.string.spot_client_settings_spot_server_confirm_delete_cancel)) { _, _ ->
        }

        builder.setCancelable(true)

        builder.setOnCancelListener {
        }

        val dialog: AlertDialog = builder.create()
        // The window background is set after create() and before show(), when the dialog window
        // exists.
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * This is called from the qrCode stream for each bitmap emitted, so every emission opens a new
     * dialog.
     */
    internal fun showQrCodeDialog(bitmap: Bitmap) {
        // create alert dialog
        val builder = AlertDialog.Builder(this)

        builder.setTitle(getString(R.string.teacher_spot_http_server_start_client_qr_code_label))
        builder.setPositiveButton(getString(R.string.close)) { _, _ ->
        }
        builder.setCancelable(true)

        val padding = resources.getDimensionPixelSize(R.dimen.global_spacing_xs)

        val dialog: AlertDialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        val qrCodeView = QrCodeView(this)
        qrCodeView.setQrCodeBitmap(bitmap)
        qrCodeView.setQrCodeIcon(R.drawable.ic_spot_server_antenna_primary_color_24dp)
        qrCodeView.setQrCodeMainColor(ContextCompat.getColor(this, R.color.ak_primary_color))
        qrCodeView.setPadding(padding, padding, padding, padding)
        dialog.setView(qrCodeView)

        // The params are adjusted in post because the view only gets its layout params from the
        // dialog's container once it is attached. The cast assumes that container is a
        // FrameLayout.
        qrCodeView.post {
            // set qrCode width the same as height
            var params = qrCodeView.layoutParams as FrameLayout.LayoutParams
            // Width and height use the same dimension, so the code renders square and centered.
            params.width = resources.getDimensionPixelSize(R.dimen.qr_code_frame_size)
            params.height = resources.getDimensionPixelSize(R.dimen.qr_code_frame_size)
            params.gravity = Gravity.CENTER
            qrCodeView.layoutParams = params
        }

        dialog.show()
    }

    /**
     * @property toolbarBack [ImageButton] for going back
     * @property loading [ProgressBar] for loading
     * @property nameTextView [TextView] for name of the server
     * @property spotIcon [ImageView] for icon of the server
     * @property statusTextView [TextView] for status of the server
     * @property ipInfoTextView [TextView] for IP of the server
     * @property featuresInfoLayout [FlexboxLayout] for features of the server
     * @property optionsInfoLayout [FlexboxLayout] for options of the server
     * @property serverQrCodeTextView [TextView] for QR code of the server
     * @property forgetServerTextView [TextView] for forget text of the server
     */
    inner class UIObjects {
        /**
         * Every lookup runs in the constructor, so an instance must be created after the content
         * view is set. Being inner gives access to the activity's findViewById.
         */
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
        val loading: ProgressBar = findViewById(R.id.loading)
        val nameTextView: TextView = findViewById(R.id.nameTextView)
        val spotIcon: ImageView = findViewById(R.id.spotIcon)
        val statusTextView: TextView = findViewById(R.id.statusTextView)
        val ipInfoTextView: TextView = findViewById(R.id.ipInfoTextView)
        val featuresInfoLayout: FlexboxLayout = findViewById(R.id.featuresInfoLayout)
        val optionsInfoLayout: FlexboxLayout = findViewById(R.id.optionsInfoLayout)
        val serverQrCodeTextView: TextView = findViewById(R.id.serverQrCodeTextView)
        val forgetServerTextView: TextView = findViewById(R.id.forgetServerTextView)
        /**
         * These two views are toggled by status: detailsGroup by the 1.0/3.0 check, separator2
         * together with the forget row.
         */
        val detailsGroup: Group = findViewById(R.id.detailsGroup)
        val separator2: View = findViewById(R.id.separator2)
    }
}
