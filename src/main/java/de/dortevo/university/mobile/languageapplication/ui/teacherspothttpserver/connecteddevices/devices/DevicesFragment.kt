/*
 * Shows the connected devices for one tab of a bottom sheet and can export their event timelines
 * as a shareable PDF. The caller must call initialize before the fragment is used, because the tab
 * type and the parent view model are read in initializeUi, initializeListeners and initialized.
 * Data flows from the parent's spotClientEvents into viewModel.setData, and back out through
 * viewModel.devices into the adapter and deviceDataList. The view model can also call refreshData
 * to redraw the list. shareLogs renders the last received list into a PDF in filesDir and hands it
 * to a share chooser.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.text.StaticLayout
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.TeacherSpotHttpServerViewModel
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.ConnectedDevicesBottomSheet
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list.DeviceData
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list.DeviceListAdapter
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list.getStringFromType
import de.dortevo.university.mobile.languageapplication.ui.util.getTimeAgo
import de.dortevo.university.mobile.languageapplication.ui.util.toStringTime
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DevicesFragment : BaseFragment(), DeviceViewModelCallbacks {

    override val viewModelClass = DevicesViewModel::class.java
    /**
     * The cast only holds because viewModelClass is DevicesViewModel's class.
     */
    override val viewModel by lazy { super.viewModel as DevicesViewModel }

    /**
     * Stays null until initialize runs. While it is null, initializeUi builds no adapter, and any
     * later read of deviceListAdapter throws.
     */
    private var tabType: ConnectedDevicesBottomSheet.TabTypes? = null

    /**
     * Is set only by initialize, so the listeners and initialized() throw if initialize was
     * skipped.
     */
    private lateinit var parentViewModel: TeacherSpotHttpServerViewModel
    /**
     * Returns this, so it can be chained right after the constructor.
     */
    fun initialize(tabType: ConnectedDevicesBottomSheet.TabTypes, parentViewModel: TeacherSpotHttpServerViewModel): DevicesFragment {
        this.tabType = tabType
        this.parentViewModel = parentViewModel
        return this
    }

    /**
     * Is assigned only in initializeUi. It is read by onResume, refreshData, setEmptyViewCount and
     * the devices subscriber.
     */
    lateinit var deviceListAdapter: DeviceListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_devices, container, false)

    /**
     * Rebinds the items and the empty label each time the fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        deviceListAdapter.refreshItems()
        setEmptyViewCount()
    }

    /**
     * Each lazy lookup runs once on first access and keeps its result, including null if the view
     * did not exist yet.
     */
    private val ui = object {
        val recyclerView by lazy { view?.findViewById<RecyclerView>(R.id.recyclerView) }
        val noConnectedDevices by lazy { view?.findViewById<TextView>(R.id.noConnectedDevices) }
    }

    override fun initializeUi() {
        tabType?.let {
            deviceListAdapter = DeviceListAdapter(it)
            ui.recyclerView?.adapter = deviceListAdapter
        }
    }

    /**
     * Holds the last emission from viewModel.devices and is null before the first one. shareLogs
     * exports from it, not from the adapter.
     */
    var deviceDataList: List<DeviceData>? = null

    override fun initializeListeners() {
        // Each emission is stored for export and passed to the adapter. The empty label is then
        // recomputed from the adapter's new count.
        subscription(viewModel.devices.subscribeUiThread(this) {
            deviceDataList = it
            deviceListAdapter.showItems(it)
            setEmptyViewCount()
        })

        subscription(parentViewModel.spotClientEvents.subscribeUiThread(this) {
            viewModel.setData(it)
        })
    }

    /**
     * The view model gets this fragment as its callback before the parent is asked to dispatch
     * event data, so the callback is already in place when that data comes through.
     */
    override fun initialized() {
        super.initialized()
        viewModel.initialize(this)
        parentViewModel.dispatchClientEventData()
    }

    /**
     * Can be called from any thread, so the adapter work is posted to the UI thread.
     * requireActivity throws if the fragment is not attached.
     */
    override fun refreshData() {
        requireActivity().runOnUiThread {
            deviceListAdapter.refreshItems()
            setEmptyViewCount()
        }
    }

    /**
     * Works on a copy of the list; a null list counts as empty. An empty list or a failed write
     * gives no file, so a toast is shown instead.
     */
    fun shareLogs() {
        val deviceListDataToUse = deviceDataList?.toList() ?: listOf()
        val file = createPdfFromDeviceDataList(deviceListDataToUse)
        if (file != null) {
            sharePdf(file)
        } else {
            Toast.makeText(
                context,
                getString(R.string.teacher_spot_connected_devices_share_no_logs),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Returns null for an empty list or on an IOException; otherwise it overwrites the same file
     * in filesDir and returns it.
     */
    private fun createPdfFromDeviceDataList(deviceDataList: List<DeviceData>): File? {
        val file = File(requireContext().filesDir, PDF_FILE_NAME)

        if (deviceDataList.isEmpty()) {
            return null
        }
        try {
            // All pages are 595 by 842 points, which is A4 at 72 points per inch, and every
            // coordinate below is in that space.
            val pdfDocument = PdfDocument()
            val paint = Paint()
            paint.color = ContextCompat.getColor(requireContext(), R.color.ak_dark_blue)
            paint.textSize = requireContext().convertDimenToPixel(R.dimen.font_size)
            val paintTitle = Paint()
            paintTitle.color = ContextCompat.getColor(requireContext(), R.color.ak_primary_color)
            paintTitle.textSize = requireContext().convertDimenToPixel(R.dimen.smallest_font_size)
            val paintDateLabel = Paint()
            // Draws the timeline's connecting lines and dots.
            paintDateLabel.strokeWidth = 1f
            paintDateLabel.color = ContextCompat.getColor(requireContext(), R.color.ak_primary_color)
            val paintTimeline = Paint()
            paintTimeline.color = ContextCompat.getColor(requireContext(), R.color.ak_font_color)
            paintTimeline.textSize = requireContext().convertDimenToPixel(R.dimen.smallest_font_size)
            // StaticLayout needs a TextPaint, so one is built from the timeline paint.
            val textPaint = TextPaint(paintTimeline)
            // Used when a device has no image. If this is also null, the let block below is
            // skipped and that device gets a blank page.
            val deviceDefaultAvatarDrawable = vectorDrawableToBitmap(requireContext(), R.drawable.ic_default_avatar)
            val avatarDimension = requireContext().convertDimenToPixel(R.dimen.map_button_s)
            val deviceHeight = requireContext().convertDimenToPixel(R.dimen.map_button_s)
            deviceDataList.forEach { deviceData ->
                val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
                var page = pdfDocument.startPage(pageInfo)
                var canvas = page.canvas
                val userImage = deviceData.userImage ?: deviceDefaultAvatarDrawable

                userImage?.let { userImageBitmap ->
                    val boundY = 0f
                    val circularUserImage: Bitmap =
                        createCircularBitmap(userImageBitmap)
                    val destinationImage = RectF(20f, boundY + 15f, avatarDimension + 20f, deviceHeight + 20f)
                    canvas.drawBitmap(circularUserImage, null, destinationImage, null)
                    // The three header lines start near the avatar's vertical middle and are
                    // spaced 20 points apart.
                    var textY = boundY + 10f + deviceHeight / 2f
                    val deviceX = avatarDimension + 35f
                    canvas.drawText(deviceData.name ?: getString(R.string.teacher_spot_connected_device_anonymous), deviceX, textY, paint)
                    textY += 20
                    canvas.drawText(deviceData.ipAddress, deviceX, textY, paintTitle)
                    textY += 20
                    canvas.drawText(
                        requireActivity().getString(R.string.teacher_spot_connected_device_last_seen) + " - " +
                                deviceData.lastSeen.getTimeAgo(requireContext()), deviceX, textY, paintTitle
                    )
                    // The timeline always starts at y 120, no matter how tall the header is.
                    textY = boundY + 120f

                    // Holds the height of the entry drawn just before, so the connector can reach
                    // back up to it.
                    var staticLayoutDrawHeight: Float? = null

                    // Entries are drawn in the reverse of the list order. Index 0 is the first
                    // entry drawn.
                    deviceData.eventList.reversed().withIndex().forEach { (index, event) ->
                        val formattedDate =
                            event.date.toStringTime(extended = true) + " - " + getStringFromType(
                                requireContext(),
                                event
                            )
                        val textMarginLeft = deviceX + 10
                        // Text wraps at the page width minus the left margin. For example, a
                        // margin of 93 gives a width of 502.
                        val staticLayout = StaticLayout.Builder.obtain(
                            formattedDate,
                            0,
                            formattedDate.length,
                            textPaint,
                            (595 - textMarginLeft).toInt()
                        ).build()
                        // The step to the next entry is the wrapped text height plus a gap of 10.
                        val interval = staticLayout.height + 10f
                        // For the first entry, the previous height defaults to its own.
                        val staticLayoutPrevDrawHeight = staticLayoutDrawHeight ?: interval
                        staticLayoutDrawHeight = interval
                        // Continue the timeline on a new page when the entry does not fit anymore
                        if (textY + interval > 842f) {
                            // Extends the timeline to the bottom of the full page. For example, a
                            // previous height of 30 draws a line from y 782 to 842.
                            canvas.drawLine(deviceX, 842f - staticLayoutPrevDrawHeight * 2, deviceX, 842f, paintDateLabel)
                            pdfDocument.finishPage(page)
                            page = pdfDocument.startPage(pageInfo)
                            canvas = page.canvas
                            // The new page resumes the timeline at y 30.
                            textY = 30f
                        }

                        // The connector starts at the dot for the first entry, and otherwise at
                        // the previous entry's y; it ends at the dot for the last entry. For
                        // example, textY 200 with a previous height 30 draws a line from 170 to
                        // 200.
                        canvas.drawLine(
                            deviceX,
                            if (index == 0) textY - 4f else textY - staticLayoutPrevDrawHeight,
                            deviceX,
                            if (index == deviceData.eventList.size - 1) textY - 4f else textY,
                            paintDateLabel
                        )
                        canvas.drawCircle(deviceX, textY - 4, 2f, paintDateLabel)
                        // The save/restore pair keeps the translate from shifting later drawing.
                        canvas.save()
                        // Offsetting by 15 above textY lines the first text line up with the dot
                        // at textY minus 4.
                        canvas.translate(textMarginLeft, textY - 15)
                        staticLayout.draw(canvas)
                        canvas.restore()
                        textY += interval
                        staticLayoutDrawHeight = interval
                    }
                }
                // Closes the last page opened for this device, so every startPage is matched
                // before the write.
                pdfDocument.finishPage(page)
            }

            // The document is closed even if writing fails, and use closes the stream.
            try {
                FileOutputStream(file).use { pdfDocument.writeTo(it) }
            } finally {
                pdfDocument.close()
            }
        } catch (_: IOException) {
            return null
        }

        return file
    }

    /**
     * Renders the vector drawable at its intrinsic size. Returns null if the drawable cannot be
     * created.
     */
    private fun vectorDrawableToBitmap(context: Context, @DrawableRes drawableResId: Int): Bitmap? {
        val drawable = VectorDrawableCompat.create(context.resources, drawableResId, null)
        if (drawable != null) {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
        return null
    }

    /**
     * Draws a rounded rect whose radius is half the width, then draws the source with SRC_IN, so
     * only pixels inside that shape remain. A 100 by 100 input gets a radius of 50, which makes a
     * full circle.
     */
    private fun createCircularBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        paint.isAntiAlias = true
        // Starts from a fully transparent bitmap, so the corners stay clear.
        canvas.drawARGB(0, 0, 0, 0)
        val radius: Float = (bitmap.width / 2).toFloat()
        paint.color = ContextCompat.getColor(requireContext(), R.color.ak_light_gray)
        canvas.drawRoundRect(rectF, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Divides the dimension in pixels by scaledDensity, which gives the value in sp units. For
     * example, 16sp at a scaledDensity of 2 is 32 pixels, and the method returns 16.
     */
    private fun Context.convertDimenToPixel(@DimenRes dimenResId: Int): Float {
        val metrics = resources.displayMetrics
        return resources.getDimension(dimenResId) / metrics.scaledDensity
    }

    /**
     * getUriForFile needs a FileProvider registered under this authority, here the package name,
     * whose paths cover filesDir.
     */
    private fun sharePdf(pdfFile: File) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = INTENT_TYPE
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
            requireContext(),
            requireContext().packageName,
            pdfFile
        ))
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.teacher_spot_connected_devices_share)
            )
        )
    }

    /**
     * A count of zero shows the no-devices label; any other count hides it.
     */
    internal fun setEmptyViewCount() {
        ui.noConnectedDevices?.visibility =
            if (deviceListAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * The leading slash is kept when joined as a File child, so the file lands directly in
         * filesDir.
         */
        const val PDF_FILE_NAME = "/connected_devices_logs.pdf"
        const val INTENT_TYPE = "application/pdf"
    }
}
