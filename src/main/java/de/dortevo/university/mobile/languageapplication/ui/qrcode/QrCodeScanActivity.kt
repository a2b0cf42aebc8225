/*
 * An Android screen that scans QR codes continuously with the ZXing embedded scanner and sends
 * each decoded text of five or more characters to QrCodeScanViewModel. The view model's streams
 * are each subscribed in initializeListeners to a consumer that receives this activity, so the
 * consumers can write the internal fields (nextActivity, redirectParameters, failedCode,
 * previousState, showHelpPopUp and others) and call the public methods setUiState, redirect,
 * navigate, navigateWithResult, complete and saveAdvancedSettings. In onCreate the mode flags are
 * read from the intent before super.onCreate runs. The lateinit capture manager and sheet behavior
 * are created in initialize and must exist before the lifecycle callbacks that use them. In "add
 * existing" mode the screen also lists scanned students and asks for confirmation before leaving.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.qrcode.QrCode
import de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents.AddedStudent
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.DialogCallbacks
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.common.LockableBottomSheetBehavior
import de.dortevo.university.mobile.languageapplication.ui.common.vibrateFeedback
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeActivity
import de.dortevo.university.mobile.languageapplication.ui.qrcode.list.AddedStudentsListAdapter
import de.dortevo.university.mobile.languageapplication.ui.spotclientsettings.SpotClientSettingsActivity
import de.dortevo.university.mobile.languageapplication.ui.util.SubscribeUiThreadErrorConsumer
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.qrcode.CameraUtil
import de.dortevo.university.mobile.qrcode.QrCodeScanCallback
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class QrCodeScanActivity : BaseActivity(), DialogCallbacks {

    /**
     * Holds the view lookups for this activity; every UI change below goes through it.
     */
    internal val ui = QrCodeScanViews(this)
    /**
     * Target screen read by redirect, navigate and navigateWithResult; it must be assigned before
     * any of them runs, or reading it throws UninitializedPropertyAccessException.
     */
    internal lateinit var nextActivity: Class<*>
    /**
     * The cast in initialize only succeeds if the layout declares LockableBottomSheetBehavior for
     * the help sheet; a plain BottomSheetBehavior throws ClassCastException there.
     */
    internal lateinit var helpBottomSheetBehavior: LockableBottomSheetBehavior<ConstraintLayout>
    internal val addedStudentsListAdapter = AddedStudentsListAdapter()

    /**
     * Extras copied into the outgoing intent by redirect and complete; redirect replaces the map
     * with an empty one after using it.
     */
    internal var redirectParameters: Map<String, Serializable> = HashMap()
    internal var additionalParameters: Map<String, Any> = HashMap()
    internal var delayOnCleanRedirect = QrCode.DEFAULT_DELAY
    /**
     * Sent to ErrorCodeActivity under the key "qrCode" by navigate; it stays empty until something
     * assigns it.
     */
    internal var failedCode: String = ""
    /**
     * While null, the SCANNING branch of setUiState does not resume the barcode view.
     */
    internal var previousState: QrCodeScanViewModel.UiStates? = null
    /**
     * When true, setHelpBottomSheetBehavior keeps the help sheet reachable instead of hiding it.
     */
    internal var showHelpPopUp: Boolean = false
    /**
     * False only when the intent's "completeMode" is exactly "justFinish"; a missing extra becomes
     * "" and so gives true.
     */
    private var cleanFinish: Boolean = true
    private var qrAddExistingMode = false
    private var previouslyAddedList: List<AddedStudent> = emptyList()
    /**
     * Set in onPause and cleared in onResume; scan results that arrive while it is true are
     * dropped.
     */
    private var paused = false
    /**
     * Created in initialize; onResume, onPause, onDestroy and onSaveInstanceState all use it, so
     * initialize must run first.
     */
    private lateinit var capture: CaptureManager

    /**
     * Registered as a field initializer because AndroidX only accepts registerForActivityResult
     * before the activity reaches STARTED; navigateWithResult launches through it.
     */
    private var spotSettingsActResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            it.resultCode
        }

    companion object {
        const val ADD_TEACHER_PERMISSION_TAG = "ADD_TEACHER_PERMISSION_TAG"
        private const val ADD_TEACHER_PERMISSION_LOGIN_TAG = "ADD_TEACHER_PERMISSION_LOGIN_TAG"
    }

    override val layoutResource: Int
        get() = R.layout.activity_qr_code_scan

    override val viewModelClass: Class<QrCodeScanViewModel>
        get() = QrCodeScanViewModel::class.java

    /**
     * Lazily casts the base class's view model; it fails with ClassCastException if the base
     * builds something other than QrCodeScanViewModel.
     */
    override val viewModel: QrCodeScanViewModel by lazy { super.viewModel as QrCodeScanViewModel }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Example: "justFinish" gives cleanFinish = false, so redirect keeps the back stack; any
        // other value, or none, clears it.
        val completeMode = intent.getStringExtra("completeMode") ?: ""
        cleanFinish = completeMode != "justFinish"
        qrAddExistingMode = intent.getBooleanExtra("qrAddExistingMode", false)
        // The as? cast only checks for a List, because element types are erased at run time; a
        // missing or non-list extra gives an empty list.
        previouslyAddedList =
            intent.getSerializableExtra("addedStudents") as? List<AddedStudent>
                ?: emptyList()
        // Tablets keep their free rotation; only phones are locked to portrait.
        if (!resources.getBoolean(R.bool.isTablet)) {
            // Keep the screen portrait but only for phones.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Called after the extras are read, so the mode fields already hold their intent values
        // for whatever the base class does next.
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The capture manager is resumed before paused is cleared, so results only pass the paused
        // check once the camera has been resumed.
        capture.onResume()
        paused = false
    }

    override fun onPause() {
        super.onPause()
        // The flag is set after the capture manager pauses; the scan callback checks it so a late
        // result is not processed off-screen.
        capture.onPause()
        paused = true
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the capture manager store its own state in the same bundle as the base class.
        capture.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The barcode view gets the key first; the default handling runs only if it returns false.
        return ui.zxingBarcodeLayout.onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code and grant array are not inspected; the current camera permission alone
        // decides. Without it the user can only leave the screen.
        if (!CameraUtil.isCameraPermissionGranted(this)) {
            showPermissionDialog()
        }
    }

    override fun initialize() {
        super.initialize()
        // Binds the capture manager to the barcode view; it must be created before onResume calls
        // capture.onResume.
        capture = CaptureManager(this, ui.zxingBarcodeLayout)
        helpBottomSheetBehavior =
            BottomSheetBehavior.from(ui.helpBottomSheetLayout) as LockableBottomSheetBehavior<ConstraintLayout>
        // Swiping the help sheet starts disabled; setHelpBottomSheetBehavior and the error-code
        // button enable it later.
        helpBottomSheetBehavior.setSwipeEnabled(false)
    }

    override fun initializeUi() {
        // The torch toggle is only shown on devices that report a flash.
        ui.flashButton.visibility = if (CameraUtil.hasFlash(this)) View.VISIBLE else View.GONE

        // In add-existing mode the back arrow becomes a close icon and the count, list and finish
        // button are shown, seeded from the students passed in the intent.
        if (qrAddExistingMode) {
            ui.goBackButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp))
            ui.studentsCount.visibility = View.VISIBLE
            ui.finishScanButton.visibility = View.VISIBLE
            ui.addedStudentsRecyclerView.visibility = View.VISIBLE
            // Example: an intent list of 3 students formats the count string with 3.
            ui.studentsCount.text = getString(R.string.teacher_create_users_added, previouslyAddedList.size)
            ui.addedStudentsRecyclerView.adapter = addedStudentsListAdapter
            // Sets the custom item animator on the added-students list.
            ui.addedStudentsRecyclerView.itemAnimator = ViewHolderReuseItemAnimator()
            addedStudentsListAdapter.setStudents(previouslyAddedList.map { it.student })
        } else {
            ui.goBackButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white))
            ui.studentsCount.visibility = View.GONE
            ui.finishScanButton.visibility = View.GONE
            ui.addedStudentsRecyclerView.visibility = View.GONE
        }
    }

    override fun initialized() {
        // Hands the intent's mode and already added students to the view model, so it can continue
        // the list rather than start empty.
        viewModel.initialize(qrAddExistingMode, previouslyAddedList)
    }

    override fun initializeListeners() {

        // In add-existing mode back asks for confirmation first, because leaving reports the
        // result through complete; otherwise the screen just finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (qrAddExistingMode) {
                    showExitConfirmationAlert()
                } else {
                    finish()
                }
            }
        })

        // Each stream gets its own WeakReference, passed to both its consumer and its error
        // consumer.
        val stateReference = WeakReference<Activity>(this)
        subscription(
            viewModel.state
                // Only the navigation commands pass. throttleFirst keeps the first one and drops any
                // others within the next 500 ms, so a double scan or a double tap acts once.
                .filter(ShallThrottlePredicate)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe(
                    QrCodeScanCommandConsumer(stateReference, this),
                    SubscribeUiThreadErrorConsumer(stateReference, null)
                )
        )
        val nextReference = WeakReference<Activity>(this)
        subscription(
            viewModel.next
                .subscribe(
                    QrCodeScanClassConsumer(nextReference, this),
                    SubscribeUiThreadErrorConsumer(nextReference, null)
                )
        )
        val redirectParametersReference = WeakReference<Activity>(this)
        subscription(
            viewModel.redirectParameters
                .subscribe(
                    QrCodeScanRedirectParametersConsumer(redirectParametersReference, this),
                    SubscribeUiThreadErrorConsumer(redirectParametersReference, null)
                )
        )
        val additionalParametersReference = WeakReference<Activity>(this)
        subscription(
            viewModel.additionalParameters
                .subscribe(
                    QrCodeScanAdditionalParametersConsumer(additionalParametersReference, this),
                    SubscribeUiThreadErrorConsumer(additionalParametersReference, null)
                )
        )
        val delayOnCleanRedirectReference = WeakReference<Activity>(this)
        subscription(
            viewModel.delayOnCleanRedirect
                .subscribe(
                    DelayOnCleanRedirectConsumer(delayOnCleanRedirectReference, this),
                    SubscribeUiThreadErrorConsumer(delayOnCleanRedirectReference, null)
                )
        )
        val uiStateReference = WeakReference<Activity>(this)
        // throttleFirst lets one UI state through and drops any that follow within 500 ms.
        // Example: PROCESSING at 0 ms and FAILURE at 300 ms means FAILURE never reaches
        // setUiState.
        subscription(
            viewModel.uiState
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe(
                    UiStateConsumer(uiStateReference, this),
                    SubscribeUiThreadErrorConsumer(uiStateReference, null)
                )
        )
        val showHelpPopUpReference = WeakReference<Activity>(this)
        subscription(
            viewModel.showHelpPopUp
                .subscribe(
                    ShowHelpPopUpConsumer(showHelpPopUpReference, this),
                    SubscribeUiThreadErrorConsumer(showHelpPopUpReference, null)
                )
        )
        val showHelpPopUpExpandedReference = WeakReference<Activity>(this)
        subscription(
            viewModel.showHelpPopUpExpanded
                .subscribe(
                    OpenHelpSheetConsumer(showHelpPopUpExpandedReference, this),
                    SubscribeUiThreadErrorConsumer(showHelpPopUpExpandedReference, null)
                )
        )
        val failedCodeReference = WeakReference<Activity>(this)
        subscription(
            viewModel.failedCode
                .subscribe(
                    FailedCodeConsumer(failedCodeReference, this),
                    SubscribeUiThreadErrorConsumer(failedCodeReference, null)
                )
        )
        val userAvatarReference = WeakReference<Activity>(this)
        subscription(
            viewModel.userAvatar
                .subscribe(
                    QrCodeScanBitmapConsumer(userAvatarReference, this),
                    SubscribeUiThreadErrorConsumer(userAvatarReference, null)
                )
        )
        val studentAddedReference = WeakReference<Activity>(this)
        subscription(
            viewModel.studentAdded
                .subscribe(
                    QrCodeScanAddedStudentConsumer(studentAddedReference, this),
                    SubscribeUiThreadErrorConsumer(studentAddedReference, null)
                )
        )
        val openAddTeacherPermissionFragmentReference = WeakReference<Activity>(this)
        subscription(
            viewModel.openAddTeacherPermissionFragment
                .subscribe(
                    QrCodeScanTeacherPermissionConsumer(openAddTeacherPermissionFragmentReference, this),
                    SubscribeUiThreadErrorConsumer(openAddTeacherPermissionFragmentReference, null)
                )
        )
        val openLoginFragmentReference = WeakReference<Activity>(this)
        subscription(
            viewModel.openLoginFragment
                .subscribe(
                    QrCodeScanTeacherPermissionLoginConsumer(openLoginFragmentReference, this),
                    SubscribeUiThreadErrorConsumer(openLoginFragmentReference, null)
                )
        )
        val showNearbyClassroomReference = WeakReference<Activity>(this)
        subscription(
            viewModel.showNearbyClassroom
                .subscribe(
                    QrCodeScanNearbyClassroomConsumer(showNearbyClassroomReference, this),
                    SubscribeUiThreadErrorConsumer(showNearbyClassroomReference, null)
                )
        )
        val advancedSettingsReference = WeakReference<Activity>(this)
        subscription(
            viewModel.advancedSettings
                .subscribe(
                    QrCodeScanAdvancedSettingsConsumer(advancedSettingsReference, this),
                    SubscribeUiThreadErrorConsumer(advancedSettingsReference, null)
                )
        )

        // The toggle's checked state drives the torch directly.
        ui.flashButton.setOnCheckedChangeListener { _, isChecked ->
            ui.zxingBarcodeSurface.setTorch(isChecked)
        }

        // decodeContinuous keeps delivering results after each scan, so the same code can arrive
        // many times; setUiState pauses the view during PROCESSING to stop further results.
        ui.zxingBarcodeLayout.decodeContinuous(object : QrCodeScanCallback() {
            override fun barcodeResult(result: BarcodeResult?) {
                if (!paused) {
                    // A null result becomes "" and is then rejected by the length check.
                    val resultText = result?.text ?: ""
                    Rafter.d(resultText)
                    // Example: "ABCD" (4 characters) is only logged; "ABCDE" (5) goes to the view
                    // model.
                    if (resultText.length < 5) {
                        Rafter.e("code too short, ignoring")
                    } else {
                        viewModel.processQrCode(resultText)
                    }
                }
            }
        })

        ui.coordinator.setOnClickListener {
            // Tapping the coordinator always collapses the help sheet, whatever showHelpPopUp
            // says.
            setHelpBottomSheetBehavior(true)
        }

        ui.goBackButton.setOnClickListener {
            if (qrAddExistingMode) {
                showExitConfirmationAlert()
            } else {
                finish()
            }
        }

        ui.topMenuHelp.setOnClickListener {
            viewModel.openQrCodeInfoActivity()
        }

        ui.openErrorCodeButton.setOnClickListener {
            // The sheet is collapsed and unlocked before the view model opens the error-code
            // screen.
            helpBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            helpBottomSheetBehavior.setSwipeEnabled(true)
            viewModel.openErrorCodeActivity()
        }

        ui.finishScanButton.setOnClickListener {
            // The view model decides what happens with the students added so far.
            viewModel.finishAddingUsers()
        }

        ui.nearbyClassroom.setOnClickListener {
            viewModel.nearbyClassroom()
        }
    }

    /**
     * The local named collapsed is true when the sheet is expanded. Cases: forceCollapse collapses
     * and unlocks; showHelpPopUp with an expanded sheet leaves it expanded and unlocks;
     * showHelpPopUp with any other state collapses and unlocks; otherwise the sheet is hidden and
     * locked.
     */
    internal fun setHelpBottomSheetBehavior(forceCollapse: Boolean = false) {
        val collapsed = helpBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED

        if (forceCollapse || showHelpPopUp) {
            if (forceCollapse) {
                helpBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else if (!collapsed) {
                helpBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            helpBottomSheetBehavior.setSwipeEnabled(true)
        } else {
            helpBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            helpBottomSheetBehavior.setSwipeEnabled(false)
        }
    }

    private fun showPermissionDialog() {
        // The dialog is not cancelable and its only button finishes the activity, so the user
        // cannot stay on the scanner without camera permission.
        AlertDialog.Builder(this)
            .setTitle(R.string.user_profile_permission_camera_title)
            .setMessage(R.string.qr_code_scan_permission_camera_message)
            .setNegativeButton(R.string.user_profile_go_back) { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * Called from the throttled uiState consumer; each branch sets the border colour, status text
     * and animations for one state.
     */
    fun setUiState(
        uiState: QrCodeScanViewModel.UiStates,
        parameterizedMessage: ParameterizedMessage?
    ) {
        when (uiState) {
            QrCodeScanViewModel.UiStates.SCANNING -> {
                // The barcode view is resumed only when previousState is set, so the first
                // SCANNING state does not call resume.
                previousState?.let {
                    ui.zxingBarcodeLayout.resume()
                }
                ui.scanBorderImageView.setColorFilter(
                    ContextCompat.getColor(applicationContext, R.color.ak_white),
                    PorterDuff.Mode.SRC_ATOP
                )
                ui.scanStatusTextView.text =
                    getString(R.string.qr_code_status_scanning)
                ui.scanningAnimationView.stopAnimation()

                ui.detectedBarcodeImageView.visibility = View.GONE
                val zoomOut =
                    AnimationUtils.loadAnimation(this, R.anim.zoom_out)
                ui.detectedBarcodeImageView.startAnimation(zoomOut)

                ui.scanBorderAnimationImageView.visibility = View.GONE
                val zoomOutBorder =
                    AnimationUtils.loadAnimation(this, R.anim.zoom_in_border)
                ui.scanBorderAnimationImageView.startAnimation(zoomOutBorder)
            }
            // Example: a null message encodes the text "PROCESSING" into the preview image.
            QrCodeScanViewModel.UiStates.PROCESSING -> {
                val message =
                    parameterizedMessage?.message ?: QrCodeScanViewModel.UiStates.PROCESSING.toString()
                showQrCodePreview(message)
                // The scanner is paused after feedback, so no further codes reach processQrCode
                // until SCANNING resumes it.
                vibrateFeedback(this)
                ui.zxingBarcodeLayout.pause()

                ui.scanBorderImageView.setColorFilter(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.ak_primary_color
                    ), PorterDuff.Mode.SRC_ATOP
                )
                ui.scanBorderAnimationImageView.setColorFilter(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.ak_primary_color
                    ), PorterDuff.Mode.SRC_ATOP
                )
                ui.scanStatusTextView.text =
                    getString(R.string.qr_code_status_processing)

                ui.detectedBarcodeImageView.visibility = View.VISIBLE
                val zoomIn =
                    AnimationUtils.loadAnimation(this, R.anim.zoom_in)
                ui.detectedBarcodeImageView.startAnimation(zoomIn)

                ui.scanningAnimationView.startAnimation()

                ui.scanBorderAnimationImageView.visibility = View.VISIBLE
                val zoomOutBorder =
                    AnimationUtils.loadAnimation(this, R.anim.zoom_out_border)
                ui.scanBorderAnimationImageView.startAnimation(zoomOutBorder)
            }
            QrCodeScanViewModel.UiStates.SUCCESS -> {
                ui.scanBorderImageView.setColorFilter(
                    ContextCompat.getColor(applicationContext, R.color.ak_success_green),
                    PorterDuff.Mode.SRC_ATOP
                )
                ui.scanBorderAnimationImageView.setColorFilter(
                    ContextCompat.getColor(applicationContext, R.color.ak_success_green),
                    PorterDuff.Mode.SRC_ATOP
                )
                // A supplied message wins over the default success text.
                ui.scanStatusTextView.text = parameterizedMessage?.message
                    ?: getString(R.string.qr_code_status_success)
                ui.scanningAnimationView.stopAnimation()
                // The help sheet is hidden and locked so it cannot cover the success state.
                helpBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                helpBottomSheetBehavior.setSwipeEnabled(false)
            }
            // Same visuals as SCANNING except the border animation colour is left as it was and
            // the barcode view is not resumed.
            QrCodeScanViewModel.UiStates.REDIRECT -> {
                ui.scanBorderImageView.setColorFilter(
                    ContextCompat.getColor(applicationContext, R.color.ak_white),
                    PorterDuff.Mode.SRC_ATOP
                )
                ui.scanStatusTextView.text =
                    getString(R.string.qr_code_status_redirecting)
                ui.scanningAnimationView.stopAnimation()

                ui.detectedBarcodeImageView.visibility = View.GONE
                val zoomOut =
                    AnimationUtils.loadAnimation(this, R.anim.zoom_out)
                ui.detectedBarcodeImageView.startAnimation(zoomOut)

                ui.scanBorderAnimationImageView.visibility = View.GONE
                val zoomOutBorder =
                    AnimationUtils.loadAnimation(this, R.anim.zoom_in_border)
                ui.scanBorderAnimationImageView.startAnimation(zoomOutBorder)
            }
            QrCodeScanViewModel.UiStates.FAILURE -> {
                vibrateFeedback(this)
                ui.scanBorderImageView.setColorFilter(
                    ContextCompat.getColor(applicationContext, R.color.ak_warning_orange),
                    PorterDuff.Mode.SRC_ATOP
                )
                ui.scanBorderAnimationImageView.setColorFilter(
                    ContextCompat.getColor(applicationContext, R.color.ak_warning_orange),
                    PorterDuff.Mode.SRC_ATOP
                )
                // With a null message the status text is set to null, which shows as empty.
                ui.scanStatusTextView.text = parameterizedMessage?.message
                ui.scanningAnimationView.stopAnimation()
            }
        }
    }

    /**
     * Replaces the whole preference file with the flags in the code. Example: "a,,b" clears every
     * stored key, then writes a = true and b = true; the empty piece between the commas is
     * skipped. Each commit writes synchronously.
     */
    fun saveAdvancedSettings(code: String) {
        val sharedPref =
            getSharedPreferences("SPECIAL_SETTINGS_PREFERENCE", Context.MODE_PRIVATE)
        sharedPref.edit().clear().commit()
        code.split(",").filter { it.isNotEmpty() }.forEach {
            sharedPref.edit().putBoolean(it, true).commit()
        }
    }

    /**
     * Draws the status message as a QR code into the preview image; on WriterException the image
     * keeps whatever bitmap it had before.
     */
    private fun showQrCodePreview(content: String) {
        // QR Code Preview
        val width = 250
        val height = 250
        val qrCodeWriter = QRCodeWriter()
        try {
            // The requested size is 250 by 250, but the loops use the matrix's own width and
            // height, so the bitmap always matches the encoded matrix.
            val bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height)
            val eWidth = bitMatrix.width
            val eHeight = bitMatrix.height
            val bmp = Bitmap.createBitmap(eWidth, eHeight, Bitmap.Config.RGB_565)
            for (x in 0 until eWidth) {
                for (y in 0 until eHeight) {
                    // Each set module becomes a black pixel and each clear one a white pixel.
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            ui.detectedBarcodeImageView.setImageBitmap(bmp)
        } catch (e: WriterException) {
        }
    }

    /**
     * Starts nextActivity with all redirect extras, then empties the map so a second redirect
     * carries none. This activity is not finished here; with cleanFinish the CLEAR_BACK_STACK
     * flags apply instead.
     */
    fun redirect() {
        val intent = Intent(applicationContext, nextActivity)
        redirectParameters.forEach {
            intent.putExtra(it.key, it.value)
        }
        redirectParameters = HashMap()
        if (cleanFinish) {
            intent.flags = IntentParameters.CLEAR_BACK_STACK
        }
        startActivity(intent)
    }

    /**
     * ErrorCodeActivity alone receives the failed code; any other target gets an intent without
     * extras. Both use a fade transition.
     */
    fun navigate() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        if (nextActivity == ErrorCodeActivity::class.java) {
            intent.putExtra("qrCode", failedCode as Serializable)
        }
        startActivity(intent)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
    }

    /**
     * Only SpotClientSettingsActivity is launched, with the popup and no-camera flags; any other
     * nextActivity does nothing here.
     */
    fun navigateWithResult() {
        val intent = Intent(applicationContext, nextActivity)
        if (nextActivity == SpotClientSettingsActivity::class.java) {
            intent.putExtra("spotSettingsPopup", true)
            intent.putExtra("spotSettingsNoCamera", true)
            spotSettingsActResult.launch(intent)
        }
    }

    /**
     * Returns RESULT_OK to the caller with the redirect extras and finishes.
     */
    fun complete() {
        val intent = Intent()
        redirectParameters.forEach {
            intent.putExtra(it.key, it.value)
        }

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * The positive button only closes the dialog so scanning continues; the negative one leaves.
     * Cancelling by touch or back also just closes it.
     */
    private fun showExitConfirmationAlert() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.qr_code_scan_exit_title))
        builder.setMessage(getString(R.string.qr_code_scan_exit_description))
        builder.setPositiveButton(getString(R.string.qr_code_scan_exit_cancel)) { _, _ ->
            // Do nothing
        }
        builder.setNegativeButton(getString(R.string.qr_code_scan_exit_yes)) { _, _ ->
            redirectParameters = HashMap()
            complete()
        }

        builder.setCancelable(true)
        builder.setOnCancelListener {  }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * The fade transition is set before finish, which closes this screen when the dialog's dismiss
     * action is chosen.
     */
    override fun onDialogDismissClicked() {
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
        finish()
    }
}
