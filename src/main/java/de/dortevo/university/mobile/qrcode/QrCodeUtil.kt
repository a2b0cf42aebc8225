/*
 * Creates QR code bitmaps, reads text back out of them, and lays many codes out into a printable
 * PDF. generateQrCode encodes text into a 2000-pixel bitmap on the computation scheduler and can
 * stamp a rounded thumbnail in the middle; readQRCode decodes a bitmap back to its text.
 * generateQrCodePdf encodes one code per user in list order and reports progress through
 * pdfGenerationProgress. It then draws up to ten cards per A4 page, in two columns and five rows,
 * each made of a box outline, a spacer line, corner brackets, an avatar circle, the code and the
 * names. Every private layout helper computes its coordinates from the same 1-based slot number on
 * the current page, so all of them must get the same value for one card.
 */
package de.dortevo.university.mobile.qrcode

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.media.ThumbnailUtils
import android.text.TextPaint

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.BarcodeEncoder

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import java.io.File
import java.io.FileOutputStream
import java.util.EnumMap

/**
 * Its only runtime state is pdfGenerationProgress; every layout value is a constant in PDF points,
 * and the QR and thumbnail sizes are in bitmap pixels.
 */
object QrCodeUtil {

    /**
     * These are the strings accepted as errorCorrectionLevel; createCuteQrBitmap maps any other
     * string to the high level.
     */
    const val ERROR_CORRECTION_LEVEL_HIGH = "high"
    const val ERROR_CORRECTION_LEVEL_LOW = "low"
    const val QUIET_ZONE_NONE = 0
    /**
     * QUIET_ZONE_DEFAULT is a sentinel: with it, no margin hint is passed and the encoder keeps
     * its own margin.
     */
    const val QUIET_ZONE_DEFAULT = -1

    /**
     * The thumbnail edge is 440 of the 2000 pixels, so it covers the central 22% of the code's
     * width.
     */
    private const val QR_CODE_SIZE = 2000
    private const val THUMBNAIL_SIZE = 440
    private const val THUMBNAIL_CORNER_RADIUS = 40
    private const val THUMBNAIL_STROKE_WIDTH = 13
    private const val PDF_FILE_EXTENSION = ".pdf"
    private const val PDF_QR_CODE_ITEMS_PER_PAGE = 10
    private const val PDF_QR_CODE_ITEMS_PER_LINE = 2
    /**
     * A4 portrait in points; the page is created at this real size, and the layout works inside
     * 15-point padding.
     */
    private const val PDF_PAGE_WIDTH_REAL_POSTSCRIPT = 595
    private const val PDF_PAGE_HEIGHT_REAL_POSTSCRIPT = 842
    /**
     * 595 - 30 = 565, so each column gets 565 / 2 = 282 points, using integer division.
     */
    private const val PDF_PAGE_WIDTH_POSTSCRIPT = PDF_PAGE_WIDTH_REAL_POSTSCRIPT - (2 * 15)
    private const val PDF_PAGE_HEIGHT_POSTSCRIPT = 787
    private const val PDF_PAGE_PADDING = 15
    private const val PDF_PAGE_VIRTUAL_FOOTER = 10
    /**
     * One row takes this card height plus the 20-point spacer, so 157 points; five rows (ten
     * cards) end at 15 + 4 * 157 + 137 + 10 = 790, above the footer.
     */
    private const val PDF_QR_CODE_SIZE = 137

    private const val PDF_QR_BACKGROUND_CIRCLE_RADIUS = 47
    private const val PDF_QR_BACKGROUND_BOX_MARGIN = 5
    private const val PDF_QR_BACKGROUND_BOX_PADDING_END = 5
    /**
     * The avatar is drawn this tall, and its width follows the cropped bitmap's aspect ratio.
     */
    private const val PDF_QR_BACKGROUND_BITMAP_HEIGHT = 93.16000000000001
    private const val PDF_QR_BACKGROUND_MARGIN_TOP = 12
    private const val PDF_QR_BACKGROUND_BOX_PADDING_BOTTOM = 10
    private const val PDF_QR_BACKGROUND_EDGE_SIZE = 2
    private const val PDF_QR_EDGE_LENGTH = 25
    private const val PDF_QR_EDGE_WIDTH = 2
    private const val PDF_QR_EDGE_EXTRA_PADDING = 4
    private const val PDF_QR_EDGE_EXTRA_INNER_PADDING = 6
    private const val PDF_QR_EDGE_ROUNDED_CORNER = 4.0f
    /**
     * This many pixels are trimmed from each side of the 2000-pixel code, and the remaining
     * 1900-pixel square is scaled into the card.
     */
    private const val PDF_QR_CODE_CUT_FROM_ORIGINAL = 50

    private const val PDF_QR_CODE_NAME_PADDING_START = 10
    private const val PDF_QR_CODE_NAME_PADDING_TOP = 10
    private const val PDF_QR_CODE_NICKNAME_PADDING_TOP = 15
    private const val PDF_QR_CODE_SPACER_PADDING_TOP = 20
    private const val PDF_QR_NAME_COLOR = Color.BLACK
    private const val TEXT_PRIVACY_POLICY_LINK_TEXT = "For more information about privacy policy go to "
    private const val TEXT_PRIVACY_POLICY_LINK_URL = "https://languages.example/legal/privacy"

    /**
     * Emits (codes finished, total users) during generateQrCodePdf, from the computation thread;
     * as a PublishSubject it delivers only the events that come after a subscription.
     */
    val pdfGenerationProgress = PublishSubject.create<Pair<Int, Int>>()

    /**
     * Decoding runs on the computation scheduler; if no code is found, MultiFormatReader.decode
     * throws, and the Maybe then ends in an error instead of emitting.
     */
    fun readQRCode(originalBitmap: Bitmap): Maybe<String> {
        return Maybe.just(originalBitmap)
            .subscribeOn(Schedulers.computation())
            .map {
                val bitmap = BitmapUtil.toGrayscale(it)
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val rgbSource = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                // The luminance source already holds the copied pixel array, so the bitmap
                // returned by toGrayscale can be released before decoding.
                bitmap.recycle()

                val binaryBitmap = BinaryBitmap(HybridBinarizer(rgbSource))
                val multiFormatReader = MultiFormatReader()
                val decodedText = multiFormatReader.decode(binaryBitmap).text
                return@map decodedText
            }
    }

    /**
     * Cuts the bitmap into a circle on a transparent square whose side is the larger dimension,
     * rounded down to even. For a 100x80 image, the square is 100x100 and the white mask circle
     * has radius 50 - 6 = 44. The image is scaled to 94x75 and placed at left 3 and top 3 - 12 =
     * -9, so it sits 12 pixels higher than centred.
     */
    @Suppress("MagicNumber")
    private fun Bitmap.getCroppedBitmap(): Bitmap {
        val newSize = width.coerceAtLeast(height)

        val circlePadding = 6
        val circleDiameter = newSize / 2
        val circleDiameterTotal = circleDiameter * 2

        val resBitmap =
            Bitmap.createBitmap(
                circleDiameterTotal,
                circleDiameterTotal,
                Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(resBitmap)

        val sourcePaint = Paint()
        val sourceRect = Rect(0, 0, width, height)

        val imagePaddingPercent = 0.94
        val imageWidth = (width * imagePaddingPercent).toInt()
        val imageHeight = (height * imagePaddingPercent).toInt()

        val imageLeft = (newSize - imageWidth) / 2
        // When the image is square, imageLeft equals the centring offset, so subtracting 12 moves
        // the picture up in the circle.
        val imageTop = imageLeft - 12 // 12 is margin-top

        val destRect = Rect(
            imageLeft, imageTop,
            imageWidth + imageLeft, imageHeight + imageTop
        )
        sourcePaint.isAntiAlias = true
        sourcePaint.isFilterBitmap = true
        sourcePaint.isDither = true
        sourcePaint.color = Color.WHITE

        // Clearing to transparent keeps the area outside the circle see-through after the SRC_IN
        // pass.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(
            circleDiameter.toFloat(),
            circleDiameter.toFloat(),
            circleDiameter.toFloat() - circlePadding,
            sourcePaint
        )
        // SRC_IN keeps only the source pixels that land where the circle was painted, so the image
        // is clipped to the circle; the mask has to be drawn first.
        sourcePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(this, sourceRect, destRect, sourcePaint)

        return resBitmap
    }

    /**
     * Writes "<creationBatchId>.pdf" into path, replacing any existing file, and emits true once
     * it is written. Any failure in encoding, drawing or writing ends the Maybe with an error. An
     * empty user list still reaches the writing step, because toList emits an empty list.
     */
    fun generateQrCodePdf(
        errorCorrectionLevel: String,
        users: List<QrCodeUser>,
        backgroundColor: Int,
        creationBatchId: Long,
        label: String,
        path: String
    ): Maybe<Boolean> {
        val qrCodePdfBatches = users.withIndex().map {
            val qrCodeUser = it.value
            val index = it.index

            // Progress is sent when each user's code is ready; because Maybe.concat subscribes to
            // the sources one after another, the counts arrive in order from 1 up to users.size.
            generateQrCode(
                qrCodeUser.authenticationKey,
                null,
                errorCorrectionLevel
            ).flatMap { qrCode ->
                pdfGenerationProgress.onNext(index + 1 to users.size)
                Maybe.just(qrCodeUser to qrCode)
            }
        }

        // Concatenation keeps the user order, and that order sets each card's page and slot.
        return Maybe.concat(qrCodePdfBatches)
            .toList()
            .toMaybe()
            .map { items ->
                val generatingPath = File(path)
                // The result of mkdirs is ignored; if the directory cannot be created, opening the
                // output stream fails instead.
                generatingPath.mkdirs()

                val pdfFile = File(generatingPath, "$creationBatchId$PDF_FILE_EXTENSION")

                val pdfDocument = PdfDocument()
                val paint = Paint()
                val backgroundPaint = Paint()
                paint.color = PDF_QR_NAME_COLOR
                backgroundPaint.color = backgroundColor
                var newPageHolder: PdfDocument.Page? = null
                // generatedQrCodesHolder is the 1-based slot on the open page, and
                // pageNumberHolder is the last page number that was used.
                var generatedQrCodesHolder = 0
                var pageNumberHolder = 0

                try {
                items.forEach {
                    val qrCodeUser = it.first
                    var generatedQrCodes = ++generatedQrCodesHolder

                    // On the eleventh item the full page is finished and the slot goes back to 1.
                    // PdfDocument allows only one open page, so this must come before startPage.
                    // With 23 users, pages 1 and 2 hold 10 cards each and page 3 holds 3.
                    if (generatedQrCodes > PDF_QR_CODE_ITEMS_PER_PAGE) {
                        val pageHolder = newPageHolder
                        if (pageHolder != null) {
                            pdfDocument.finishPage(pageHolder)
                        }
                        generatedQrCodes = 1
                        generatedQrCodesHolder = 1
                    }

                    // Slot 1 always opens a fresh page, so page stays non-null for every slot and
                    // the !! below holds.
                    if (generatedQrCodes == 1) {
                        val pageInfo = PdfDocument.PageInfo.Builder(
                            PDF_PAGE_WIDTH_REAL_POSTSCRIPT,
                            PDF_PAGE_HEIGHT_REAL_POSTSCRIPT,
                            ++pageNumberHolder
                        ).create()
                        val newPage = pdfDocument.startPage(pageInfo)

                        newPageHolder = newPage
                    }

                    val page = newPageHolder
                    val qrCodeBitmap = it.second
                    val canvas: Canvas = page!!.canvas

                    // The drawing order matters: the edges paint a white square over their own
                    // inside, and then the code is drawn on top of that white area.
                    pdfQrBackgroundBox(canvas, backgroundPaint, generatedQrCodes)
                    pdfQrBackgroundSpacer(canvas, backgroundPaint, generatedQrCodes)
                    pdfQrBackgroundEdges(canvas, backgroundPaint, generatedQrCodes)
                    pdfQrBackgroundCircle(canvas, backgroundPaint, generatedQrCodes)

                    qrCodeUser.avatar?.let { qrCodeReceivedBitmap ->
                        val qrCodeReceived = qrCodeReceivedBitmap.getCroppedBitmap()
                        // The avatar is drawn over the white ring drawn by pdfQrBackgroundCircle;
                        // the cropped copy is recycled, and the user's own avatar bitmap is left
                        // alone.
                        val position = pdfQrBackgroundPosition(generatedQrCodes, qrCodeReceived)
                        canvas.drawBitmap(qrCodeReceived, null, position, null)
                        qrCodeReceived.recycle()
                    }

                    // In slot 1 this gives the rectangle (28, 28, 147, 147), a 119-point square
                    // inside the corner brackets.
                    val position = pdfQrCodePosition(generatedQrCodes)
                    canvas.drawBitmap(
                        qrCodeBitmap,
                        Rect(
                            PDF_QR_CODE_CUT_FROM_ORIGINAL,
                            PDF_QR_CODE_CUT_FROM_ORIGINAL,
                            qrCodeBitmap.width - PDF_QR_CODE_CUT_FROM_ORIGINAL,
                            qrCodeBitmap.height - PDF_QR_CODE_CUT_FROM_ORIGINAL
                        ),
                        position, null
                    )

                    val namePos = pdfQrNamePosition(generatedQrCodes)
                    canvas.drawText(
                        qrCodeUser.username,
                        namePos.x.toFloat(),
                        namePos.y.toFloat(),
                        paint
                    )

                    val nickname = qrCodeUser.nickname
                    // A null or empty nickname skips the second text line, and the spacer line
                    // below stays where it is.
                    if (!nickname.isNullOrEmpty()) {
                        val nicknamePos = pdfNicknamePosition(generatedQrCodes)
                        canvas.drawText(
                            nickname,
                            nicknamePos.x.toFloat(),
                            nicknamePos.y.toFloat(),
                            paint
                        )
                    }

                    // The footer is drawn while each card is added, so every page gets it, since
                    // every page holds at least one card.
                    canvas.writePrivacyPolicyUrl(label)
                }

                // This finishes the last page, which is usually partly filled; it has to be
                // finished before writeTo.
                newPageHolder?.let {
                    pdfDocument.finishPage(it)
                }

                FileOutputStream(pdfFile).use { pdfDocument.writeTo(it) }
                } finally {
                    // A page left open by a failure is finished first, since close rejects an open page.
                    runCatching { newPageHolder?.let { pdfDocument.finishPage(it) } }
                    pdfDocument.close()
                }
                return@map true
            }
    }

    /**
     * Draws a two-line footer at the bottom left of the page: the label in blue at size 14, and
     * under it a black prefix followed directly by the link text in blue.
     */
    private fun Canvas.writePrivacyPolicyUrl(label: String) {
        val pageHeight = PDF_PAGE_HEIGHT_REAL_POSTSCRIPT
        val linkPaint = TextPaint().apply {
            textSize = 14f
            color = 0xFF357CA2.toInt()
        }

        val startX = 15f
        val urlPrefixPaint = TextPaint().apply { color = Color.BLACK }
        val urlValuePaint = TextPaint().apply { color = 0xFF357CA2.toInt() }
        // The baselines are 812 and 832 points, below the lowest card box, which ends at 790.
        val startYLine1 = pageHeight - 30f
        val startYLine2 = pageHeight - 10f

        // Both second-line paints keep the default text size, so the measured prefix width is
        // exactly where the link text should begin.
        val line1PrefixWidth = urlPrefixPaint.measureText(TEXT_PRIVACY_POLICY_LINK_TEXT)

        drawText(label, startX, startYLine1, linkPaint)
        drawText(TEXT_PRIVACY_POLICY_LINK_TEXT, startX, startYLine2, urlPrefixPaint)
        drawText(
            TEXT_PRIVACY_POLICY_LINK_URL,
            startX + line1PrefixWidth,
            startYLine2,
            urlValuePaint
        )
    }

    /**
     * The encoding work is done when the Maybe is subscribed, on the computation scheduler. A
     * given thumbnailBitmap is recycled by ThumbnailUtils, so callers must not use it afterwards.
     */
    fun generateQrCode(
        text: String,
        thumbnailBitmap: Bitmap? = null,
        errorCorrectionLevel: String = ERROR_CORRECTION_LEVEL_HIGH,
        quietZone: Int = QUIET_ZONE_DEFAULT
    ): Maybe<Bitmap> = Maybe.just(text to thumbnailBitmap)
        .subscribeOn(Schedulers.computation())
        .map {
            createCuteQrBitmap(it, errorCorrectionLevel, quietZone)
        }

    private fun createCuteQrBitmap(
        data: Pair<String, Bitmap?>,
        errorCorrectionLevel: String,
        quietZone: Int
    ): Bitmap {
        // Unknown strings fall back to H, the highest level, which leaves the code readable with
        // the centre covered by a thumbnail.
        val correctionLevel = when (errorCorrectionLevel) {
            ERROR_CORRECTION_LEVEL_HIGH -> ErrorCorrectionLevel.H
            ERROR_CORRECTION_LEVEL_LOW -> ErrorCorrectionLevel.L
            else -> ErrorCorrectionLevel.H
        }

        // The output is always a 2000x2000 bitmap, whatever the length of the text.
        val barcodeEncoder = BarcodeEncoder()
        val qrBitmap = barcodeEncoder.encodeBitmap(
            data.first,
            BarcodeFormat.QR_CODE,
            QR_CODE_SIZE,
            QR_CODE_SIZE,
            EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                put(EncodeHintType.ERROR_CORRECTION, correctionLevel)

                if (quietZone != QUIET_ZONE_DEFAULT) {
                    put(EncodeHintType.MARGIN, QUIET_ZONE_NONE)
                }
            }
        )

        createThumbnail(data.second)?.let { thumbnailBitmap ->
            val canvas = Canvas(qrBitmap)
            // Only the width is used for both offsets, because the QR bitmap is square, so the
            // thumbnail is centred on both axes whatever its final size.
            val offset = (qrBitmap.width - thumbnailBitmap.width) / 2f

            canvas.drawBitmap(thumbnailBitmap, offset, offset, null)
        }

        return qrBitmap
    }

    /**
     * A null bitmap gives null, and no thumbnail is drawn. Otherwise the bitmap is centre-cropped
     * and scaled to 440x440, then run through the BitmapUtil corner rounding, stroke and second
     * rounding.
     */
    private fun createThumbnail(bitmap: Bitmap?): Bitmap? {
        return bitmap?.let {
            // OPTIONS_RECYCLE_INPUT recycles the bitmap that was passed in, once the thumbnail has
            // been made from it.
            val imageBitmap = ThumbnailUtils.extractThumbnail(
                bitmap,
                THUMBNAIL_SIZE,
                THUMBNAIL_SIZE,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT
            )
            val roundedCorner = BitmapUtil.roundedCornerBitmap(imageBitmap, THUMBNAIL_CORNER_RADIUS)
            val strokeText = BitmapUtil.whiteBitmapStroke(roundedCorner, THUMBNAIL_STROKE_WIDTH)

            return@let BitmapUtil.roundedCornerBitmap(strokeText, THUMBNAIL_CORNER_RADIUS)
        }
    }

    /**
     * Outlines a card in light gray as four lines. In slot 1 the corners are (15, 15) and (292,
     * 162); even slots start at x = 282 + 15 + 5 = 302.
     */
    private fun pdfQrBackgroundBox(
        canvas: Canvas,
        backgroundPaint: Paint,
        generatedQrCodes: Int
    ) {
        val paint = Paint().apply {
            color = Color.LTGRAY
        }

        // each line of items is one QR code plus the spacer high
        val yMargin =
            (generatedQrCodes - 1) / PDF_QR_CODE_ITEMS_PER_LINE * (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP)
        // Even slots go in the right column and odd slots in the left, so slots 1 and 2 share row
        // 0, slots 3 and 4 share row 1, and so on.
        val xMargin = if (generatedQrCodes % PDF_QR_CODE_ITEMS_PER_LINE == 0) {
            PDF_PAGE_WIDTH_POSTSCRIPT / 2 + PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN
        } else {
            PDF_PAGE_PADDING
        }
        val topLeft = Point(
            xMargin,
            PDF_PAGE_PADDING + yMargin
        )

        val bottomLeft = Point(
            xMargin,
            PDF_PAGE_PADDING + yMargin + PDF_QR_CODE_SIZE + PDF_QR_BACKGROUND_BOX_PADDING_BOTTOM
        )

        val topRight = Point(
            xMargin + PDF_PAGE_WIDTH_POSTSCRIPT / 2 - PDF_QR_BACKGROUND_BOX_PADDING_END,
            PDF_PAGE_PADDING + yMargin
        )

        val bottomRight = Point(
            xMargin + PDF_PAGE_WIDTH_POSTSCRIPT / 2 - PDF_QR_BACKGROUND_BOX_PADDING_END,
            PDF_PAGE_PADDING + yMargin + PDF_QR_CODE_SIZE + PDF_QR_BACKGROUND_BOX_PADDING_BOTTOM
        )

        canvas.drawLine(topLeft.x.toFloat(), topLeft.y.toFloat(), bottomLeft.x.toFloat(), bottomLeft.y.toFloat(), paint)
        canvas.drawLine(topLeft.x.toFloat(), topLeft.y.toFloat(), topRight.x.toFloat(), topRight.y.toFloat(), paint)

        canvas.drawLine(
            bottomRight.x.toFloat(),
            bottomRight.y.toFloat(),
            bottomLeft.x.toFloat(),
            bottomLeft.y.toFloat(),
            paint
        )
        canvas.drawLine(
            bottomRight.x.toFloat(),
            bottomRight.y.toFloat(),
            topRight.x.toFloat(),
            topRight.y.toFloat(),
            paint
        )
    }

    /**
     * Draws four colour-filled 25-point squares at the corners of the code area. Only each
     * square's outer corner is rounded, since the eight radii are corner pairs in the order
     * top-left, top-right, bottom-right, bottom-left. Then a white rounded square covers
     * everything except their outer 2 points, leaving bracket outlines.
     */
    private fun pdfQrBackgroundEdges(
        canvas: Canvas,
        backgroundPaint: Paint,
        generatedQrCodes: Int
    ) {
        // For slot 1 this gives y = 0 + 5 + 15 + 4 = 24, and x is also 24.
        val yMargin = (generatedQrCodes - 1) / PDF_QR_CODE_ITEMS_PER_LINE *
                (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP) +
                PDF_QR_BACKGROUND_BOX_MARGIN + PDF_PAGE_PADDING + PDF_QR_EDGE_EXTRA_PADDING

        val xMargin = if (generatedQrCodes % PDF_QR_CODE_ITEMS_PER_LINE == 0) {
            PDF_PAGE_WIDTH_POSTSCRIPT / 2 + PDF_PAGE_PADDING + 2 * PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_EDGE_EXTRA_PADDING
        } else {
            PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_EDGE_EXTRA_PADDING
        }

        // 24 + (137 - 5 - 4 - 25) = 127, so in slot 1 the right squares span 127 to 152 and the
        // left ones span 24 to 49.
        val topRightXMargin =
            xMargin + (PDF_QR_CODE_SIZE - PDF_QR_BACKGROUND_BOX_MARGIN - PDF_QR_EDGE_EXTRA_PADDING - PDF_QR_EDGE_LENGTH).toFloat()

        val bottomYMargin =
            yMargin + (PDF_QR_CODE_SIZE - PDF_QR_BACKGROUND_BOX_MARGIN - PDF_QR_EDGE_EXTRA_PADDING - PDF_QR_EDGE_LENGTH).toFloat()

        Path().apply {
            addRoundRect(
                RectF(
                    xMargin.toFloat(),
                    yMargin.toFloat(),
                    xMargin + PDF_QR_EDGE_LENGTH.toFloat(),
                    yMargin + PDF_QR_EDGE_LENGTH.toFloat()
                ),
                floatArrayOf(
                    PDF_QR_EDGE_ROUNDED_CORNER, PDF_QR_EDGE_ROUNDED_CORNER,
                    0f, 0f, 0f, 0f, 0f, 0f
                ),
                Path.Direction.CW
            )

            addRoundRect(
                RectF(
                    topRightXMargin,
                    yMargin.toFloat(),
                    topRightXMargin + PDF_QR_EDGE_LENGTH.toFloat(),
                    yMargin + PDF_QR_EDGE_LENGTH.toFloat()
                ),
                floatArrayOf(
                    0f, 0f, PDF_QR_EDGE_ROUNDED_CORNER, PDF_QR_EDGE_ROUNDED_CORNER,
                    0f, 0f, 0f, 0f
                ),
                Path.Direction.CW
            )

            addRoundRect(
                RectF(
                    topRightXMargin,
                    bottomYMargin,
                    topRightXMargin + PDF_QR_EDGE_LENGTH.toFloat(),
                    bottomYMargin + PDF_QR_EDGE_LENGTH.toFloat()
                ),
                floatArrayOf(
                    0f, 0f, 0f, 0f, PDF_QR_EDGE_ROUNDED_CORNER, PDF_QR_EDGE_ROUNDED_CORNER,
                    0f, 0f
                ),
                Path.Direction.CW
            )

            addRoundRect(
                RectF(
                    xMargin.toFloat(),
                    bottomYMargin,
                    xMargin + PDF_QR_EDGE_LENGTH.toFloat(),
                    bottomYMargin + PDF_QR_EDGE_LENGTH.toFloat()
                ),
                floatArrayOf(
                    0f, 0f, 0f, 0f, 0f, 0f, PDF_QR_EDGE_ROUNDED_CORNER,
                    PDF_QR_EDGE_ROUNDED_CORNER
                ),
                Path.Direction.CW
            )

            close()
            canvas.drawPath(this, backgroundPaint)
        }

        // white area inside the corners, leaving only their outlines visible
        Path().apply {
            // For slot 1 the white square runs from 26 to 150 on both axes, inset by
            // PDF_QR_EDGE_WIDTH from the bracket squares' outer edges.
            val paint = Paint().apply {
                color = Color.WHITE
            }

            addRoundRect(
                RectF(
                    (xMargin + PDF_QR_EDGE_WIDTH).toFloat(),
                    (yMargin + PDF_QR_EDGE_WIDTH).toFloat(),
                    topRightXMargin + PDF_QR_EDGE_LENGTH - PDF_QR_EDGE_WIDTH,
                    bottomYMargin + PDF_QR_EDGE_LENGTH - PDF_QR_EDGE_WIDTH
                ),
                floatArrayOf(
                    PDF_QR_EDGE_ROUNDED_CORNER, PDF_QR_EDGE_ROUNDED_CORNER,
                    PDF_QR_EDGE_ROUNDED_CORNER, PDF_QR_EDGE_ROUNDED_CORNER,
                    PDF_QR_EDGE_ROUNDED_CORNER, PDF_QR_EDGE_ROUNDED_CORNER,
                    PDF_QR_EDGE_ROUNDED_CORNER, PDF_QR_EDGE_ROUNDED_CORNER
                ),
                Path.Direction.CW
            )
            close()
            canvas.drawPath(this, paint)
        }
    }

    /**
     * Draws a light gray horizontal rule to the right of the code, below the username and nickname
     * lines.
     */
    private fun pdfQrBackgroundSpacer(
        canvas: Canvas,
        backgroundPaint: Paint,
        generatedQrCodes: Int
    ) {
        val paint = Paint().apply {
            color = Color.LTGRAY
        }

        val xMargin =
            if (generatedQrCodes % PDF_QR_CODE_ITEMS_PER_LINE == 0) {
                PDF_PAGE_WIDTH_POSTSCRIPT / 2 + PDF_PAGE_PADDING + 2 * PDF_QR_BACKGROUND_BOX_MARGIN +
                        PDF_QR_CODE_SIZE + PDF_QR_CODE_NAME_PADDING_START
            } else {
                PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_SIZE + PDF_QR_CODE_NAME_PADDING_START
            }
        // In slot 1 the rule is at y = 20 + 30 = 50, under the nickname baseline at 45.
        val yMargin =
            (generatedQrCodes - 1) / PDF_QR_CODE_ITEMS_PER_LINE * (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP) +
                    PDF_QR_CODE_SPACER_PADDING_TOP + 2 * PDF_PAGE_PADDING
        // 282 - 137 - 30 = 115, so the rule runs from x 167 to 282 in the left column and from 454
        // to 569 in the right.
        val spacerLength = PDF_PAGE_WIDTH_POSTSCRIPT / 2 - PDF_QR_CODE_SIZE - 2 * PDF_PAGE_PADDING
        val start = Point(xMargin, yMargin)
        val end = Point(xMargin + spacerLength, yMargin)

        canvas.drawLine(start.x.toFloat(), start.y.toFloat(), end.x.toFloat(), end.y.toFloat(), paint)
    }

    /**
     * For slot 1 this is 15 + 5 + 137 + 20 + 47 = 224, and for slot 2 it is 511; the avatar
     * position reuses it so the picture stays centred in the circle.
     */
    private fun pdfQrBackgroundCircleCenterX(generatedQrCodes: Int) =
        if (generatedQrCodes % PDF_QR_CODE_ITEMS_PER_LINE == 0)
            PDF_PAGE_WIDTH_POSTSCRIPT / 2 + PDF_PAGE_PADDING + 2 * PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_SIZE +
                    PDF_QR_CODE_SPACER_PADDING_TOP + PDF_QR_BACKGROUND_CIRCLE_RADIUS
        else
            PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_SIZE +
                    PDF_QR_CODE_SPACER_PADDING_TOP + PDF_QR_BACKGROUND_CIRCLE_RADIUS

    /**
     * Draws a filled circle of radius 47 in the background colour, then a white circle of radius
     * 45 over it, leaving a 2-point ring. In slot 1 the centre is (224, 15 + 157 / 2 + 12) = (224,
     * 105).
     */
    private fun pdfQrBackgroundCircle(
        canvas: Canvas,
        backgroundPaint: Paint,
        generatedQrCodes: Int
    ): Point {
        val xCenter = pdfQrBackgroundCircleCenterX(generatedQrCodes)
        // (137 + 20) / 2 is integer division and gives 78.
        val yCenter = (generatedQrCodes - 1) / PDF_QR_CODE_ITEMS_PER_LINE * (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP) +
                PDF_PAGE_PADDING + (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP) / 2 + PDF_QR_BACKGROUND_MARGIN_TOP

        val centerPoint = Point(xCenter, yCenter)
        canvas.drawCircle(
            centerPoint.x.toFloat(),
            centerPoint.y.toFloat(),
            PDF_QR_BACKGROUND_CIRCLE_RADIUS.toFloat(),
            backgroundPaint
        )

        val paint = Paint().apply {
            color = Color.WHITE
        }

        canvas.drawCircle(
            centerPoint.x.toFloat(),
            centerPoint.y.toFloat(),
            (PDF_QR_BACKGROUND_CIRCLE_RADIUS - 2).toFloat(),
            paint
        )

        return centerPoint
    }

    /**
     * Returns the rectangle that receives the cropped avatar: it is
     * PDF_QR_BACKGROUND_BITMAP_HEIGHT tall and as wide as the aspect ratio gives, centred on the
     * circle.
     */
    private fun pdfQrBackgroundPosition(
        generatedQrCodes: Int,
        qrCodeReceived: Bitmap
    ): Rect {
        // Despite its name, this value is the drawn width in points; for the square bitmap from
        // getCroppedBitmap it is 93.16.
        val scaleFactor = qrCodeReceived.width.toFloat() / qrCodeReceived.height.toFloat() *
                PDF_QR_BACKGROUND_BITMAP_HEIGHT
        val xCenter = pdfQrBackgroundCircleCenterX(generatedQrCodes) - scaleFactor / 2
        // For slot 1: 15 + (157 - 93.16) / 2 + 12 = 58.92, which gives a rectangle from (178, 59)
        // to (270, 152) once truncated and shifted by one.
        val yCenter = (generatedQrCodes - 1) / PDF_QR_CODE_ITEMS_PER_LINE *
                (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP) + PDF_PAGE_PADDING +
                (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP - PDF_QR_BACKGROUND_BITMAP_HEIGHT) / 2 +
                PDF_QR_BACKGROUND_MARGIN_TOP

        val topLeft = Point(
            xCenter.toInt() + 1,
            yCenter.toInt() + 1
        )

        val bottomRight = Point(
            (xCenter + scaleFactor).toInt(),
            (yCenter + PDF_QR_BACKGROUND_BITMAP_HEIGHT).toInt()
        )

        return Rect(
            topLeft.x,
            topLeft.y,
            bottomRight.x,
            bottomRight.y
        )
    }

    /**
     * Places the trimmed code inside the brackets: the base corner is at box margin plus edge
     * width, and the inner padding is added on the top-left side and taken twice from the far
     * side.
     */
    private fun pdfQrCodePosition(generatedQrCodes: Int): Rect {
        val x =
            if (generatedQrCodes % PDF_QR_CODE_ITEMS_PER_LINE == 0) {
                PDF_PAGE_WIDTH_POSTSCRIPT / 2 + PDF_PAGE_PADDING + 2 * PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_EDGE_WIDTH
            } else {
                PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_EDGE_WIDTH
            }
        // For slot 1, x and y are both 15 + 5 + 2 = 22; for slot 2, x is 282 + 15 + 10 + 2 = 309.
        val y =
            (generatedQrCodes - 1) / PDF_QR_CODE_ITEMS_PER_LINE * (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP) +
                    PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_EDGE_WIDTH

        val topLeft = Point(
            x + PDF_QR_EDGE_EXTRA_INNER_PADDING,
            y + PDF_QR_EDGE_EXTRA_INNER_PADDING
        )

        // 22 + 137 - 12 = 147, so the drawn code is 147 - 28 = 119 points square.
        val bottomRight = Point(
            x + PDF_QR_CODE_SIZE - 2 * PDF_QR_EDGE_EXTRA_INNER_PADDING,
            y + PDF_QR_CODE_SIZE - 2 * PDF_QR_EDGE_EXTRA_INNER_PADDING
        )

        return Rect(
            topLeft.x,
            topLeft.y,
            bottomRight.x,
            bottomRight.y
        )
    }

    /**
     * Gives the username baseline to the right of the code: (167, 30) for slot 1 and (454, 30) for
     * slot 2, moving down 157 points per row.
     */
    private fun pdfQrNamePosition(generatedQrCodes: Int) = Point(
        if (generatedQrCodes % PDF_QR_CODE_ITEMS_PER_LINE == 0)
            PDF_PAGE_WIDTH_POSTSCRIPT / 2 + PDF_PAGE_PADDING + 2 * PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_SIZE + PDF_QR_CODE_NAME_PADDING_START
        else
            PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_SIZE + PDF_QR_CODE_NAME_PADDING_START,
        (generatedQrCodes - 1) / PDF_QR_CODE_ITEMS_PER_LINE * (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP) +
                PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_NAME_PADDING_TOP
    )

    /**
     * Gives the same x as the username with a baseline 15 points lower, so 45 in the first row,
     * above the spacer rule at 50.
     */
    private fun pdfNicknamePosition(generatedQrCodes: Int) = Point(
        if (generatedQrCodes % PDF_QR_CODE_ITEMS_PER_LINE == 0)
            PDF_PAGE_WIDTH_POSTSCRIPT / 2 + PDF_PAGE_PADDING + 2 * PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_SIZE + PDF_QR_CODE_NAME_PADDING_START
        else
            PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_SIZE + PDF_QR_CODE_NAME_PADDING_START,
        (generatedQrCodes - 1) / PDF_QR_CODE_ITEMS_PER_LINE * (PDF_QR_CODE_SIZE + PDF_QR_CODE_SPACER_PADDING_TOP) +
                PDF_PAGE_PADDING + PDF_QR_BACKGROUND_BOX_MARGIN + PDF_QR_CODE_NAME_PADDING_TOP + PDF_QR_CODE_NICKNAME_PADDING_TOP
    )
}
