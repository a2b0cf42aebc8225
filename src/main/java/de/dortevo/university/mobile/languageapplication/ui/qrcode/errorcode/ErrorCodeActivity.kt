/*
 * Shows a diagnostic screen after a QR code could not be used, with one row per check: spot
 * server, internet or QR code. onCreate passes the "qrCode" extra to the view model.
 * initializeListeners then follows the view model's statuses stream, and on each emission it
 * rebuilds the Compose content from scratch. Each key becomes a localized label.
 * ErrorCodeComposable lays out a title above a lazy list of rows. StatusItemComponent picks a
 * spinner or an icon, plus a description line, from the Status subtype through the private helpers
 * below.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode

import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.akDarkBlue
import de.dortevo.university.mobile.languageapplication.compose.theme.akPrimaryColor
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleLarge
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleSmall
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleSmallest
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeViewModel.ConnectionType
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeViewModel.ConnectionType.MOBILE
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeViewModel.Status
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeViewModel.Types
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeViewModel.Types.INTERNET
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeViewModel.Types.QR_CODE
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeViewModel.Types.SPOT_SERVER
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

class ErrorCodeActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_error_code
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    /**
     * Narrows the base controller to MainController so the flags in initializeUi can be set; if
     * the base class returns another controller type, the cast throws ClassCastException on first
     * access.
     */
    override val toolbarController by lazy { super.toolbarController as MainController }
    /**
     * Holds the scanned code that failed; stays empty until onCreate reads the intent extra.
     */
    private var failedQrCode: String = ""

    override fun initializeUi() {
        toolbarController.apply {
            backVisible = true
            coinsVisible = false
            profileVisible = false
            languageVisible = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "qrCode" extra yields an empty string rather than null, so initialize always
        // receives a non-null value.
        failedQrCode = intent.getStringExtra("qrCode").orEmpty()
        // Runs after super.onCreate, so the lazily cast viewModel is resolved only once the base
        // class has finished its own creation steps.
        viewModel.initialize(failedQrCode)
    }

    override fun initializeListeners() {
        // Each emission is a map from Types to Status, handled on the UI thread; calling
        // setContent again replaces the whole previous tree instead of patching single rows.
        subscription(viewModel.statuses.subscribeUiThread(this) { status ->
            ui.composeView.setContent {
                 // Rows appear in the map's iteration order; the label comes from
                 // generateTextFromType and the Status is passed on unchanged.
                 val data = status.map { Pair(generateTextFromType(it.key),it.value) }
                 ErrorCodeComposable(data)
            }
        })
    }

    /**
     * Maps the three known check types to string resources; any other Types constant falls back to
     * its enum name, so it still shows up as a row without a translation.
     */
    private fun generateTextFromType(type: Types) : String{
        return when(type){
            SPOT_SERVER -> resources.getString(R.string.error_code_spot_server)
            INTERNET -> resources.getString(R.string.error_code_internet)
            QR_CODE -> resources.getString(R.string.error_code_qr_code)
            else -> type.toString()
        }
    }

    /**
     * Design-time preview covering one row for each Status variant: loading, available, not
     * available and QR code information.
     */
    @Preview
    @Composable
    private fun ErrorCodeComposablePreview() {
        ErrorCodeComposable(
            listOf(
                Pair(stringResource(R.string.error_code_spot_server), Status.Loading),
                Pair(stringResource(R.string.error_code_internet), Status.Available()),
                Pair(stringResource(R.string.error_code_internet), Status.NotAvailable),
                Pair(stringResource(R.string.error_code_qr_code), Status.QrCodeInformation("code value")),
            )
        )
    }

    /**
     * Purely presentational: it draws what it is given, in list order, and with an empty list only
     * the title and spacing are shown.
     */
    @Composable
    fun ErrorCodeComposable(list: List<Pair<String,Status>>) {
        Box(
            modifier = Modifier
                .padding(
                    start = dimensionResource(id = R.dimen.global_spacing_16),
                    end = dimensionResource(id = R.dimen.global_spacing_16),
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(
                    modifier = Modifier
                        .height(dimensionResource(id = R.dimen.global_spacing_16))
                )
                Text(
                    text = stringResource(id = R.string.error_code_title),
                    color = akDarkBlue,
                    style = fontStyleLarge
                )
                Spacer(
                    modifier = Modifier
                        .height(dimensionResource(id = R.dimen.default_margin))
                )
                // fillMaxHeight lets the list take the remaining height and scroll when there are
                // more rows than fit on screen.
                LazyColumn(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(
                        dimensionResource(id = R.dimen.global_spacing_16)
                    ),
                    contentPadding = PaddingValues(vertical = dimensionResource(id = R.dimen.global_spacing_16))
                ) {
                    // No key is given, so rows are identified by position; a reordered map on the
                    // next emission is simply redrawn.
                    items(list){
                        val k: Pair<String, Status> = it
                        StatusItemComponent(k.first,k.second)
                    }
                }
            }
        }
    }

    /**
     * Preview of a single row in the not-available state, which shows the invalid icon.
     */
    @Preview
    @Composable
    private fun StatusItemComponentPreview() {
           StatusItemComponent("Status Item text",Status.NotAvailable)
    }

    /**
     * Preview of an available row on mobile data without a ping response, which shows the valid
     * icon and only the connection label.
     */
    @Preview
    @Composable
    private fun StatusItemComponentPreview2() {
        StatusItemComponent("Status Item text",Status.Available(connectionType = MOBILE))
    }

    /**
     * Lays out one row: an indicator of the fixed icon size, a margin, then a column holding the
     * label and the connection description from getConnectionTypeText.
     */
    @Composable
    fun StatusItemComponent(text : String, status: Status) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            // Loading must be checked here, because getIconFromTheStatus would otherwise map
            // Loading to the invalid icon.
            if (status is Status.Loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(dimensionResource(id = R.dimen.ak_icon_24)),
                    color = akPrimaryColor
                )
            } else {
                // contentDescription is the same fixed literal for every status.
                Image(
                    painter = painterResource(id = getIconFromTheStatus(status)),
                    contentDescription = "content description",
                    modifier = Modifier.size(dimensionResource(id = R.dimen.ak_icon_24))
                )
            }

            Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.default_margin)))

            Column {
                Text(text = text, style = fontStyleSmall)
                Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.half_margin)))
                val connectionTypeText = getConnectionTypeText(status)
                Text(text = connectionTypeText, color = akDarkBlue, style = fontStyleSmallest)
            }
        }
    }

    /**
     * Icon choice, for example: Available with a ping that reports a lost connection gives the
     * yellow info icon. Available with no ping, or with a ping that is not lost, gives the valid
     * icon. QrCodeInformation gives the information outline, and every other status (NotAvailable,
     * and Loading if it reaches here) gives the invalid icon.
     */
    @DrawableRes
    @Composable
    private fun getIconFromTheStatus(status: Status): Int {
        return if (status is Status.Available) {
            val pingResponse = status.pingResponse
            if (pingResponse != null) {
                if (pingResponse.isConnectionLost()) {
                    R.drawable.ic_info_yellow
                } else {
                    R.drawable.ak_ic_valid
                }
            } else {
                R.drawable.ak_ic_valid
            }
        } else if (status is Status.QrCodeInformation) {
            R.drawable.ak_ic_information_outline
        } else {
            R.drawable.ak_ic_invalid
        }
    }

    /**
     * For Available, builds the connection label and appends the network quality when a ping
     * response exists. For example, MOBILE with a ping gives the mobile-data text, then a space,
     * then the quality prefix, then the quality word. No space is inserted between the prefix and
     * the word.
     */
    @Composable
    private fun getConnectionTypeText(status: Status): String {
        return if (status is Status.Available) {
            // Declared var so the quality suffix can be appended; the else branch covers any other
            // connection type, including a missing one.
            var connectionTypeText = when (status.type) {
                ConnectionType.WIFI -> stringResource(id = R.string.error_code_connection_wifi)
                ConnectionType.ETHERNET -> stringResource(id = R.string.error_code_connection_ethernet)
                ConnectionType.MOBILE -> stringResource(id = R.string.error_code_connection_mobile_data)
                else -> stringResource(id = R.string.error_code_connection_available)
            }

            val ping = status.pingResponse
            if (ping != null) {
                connectionTypeText += " " +
                    stringResource(id = R.string.error_code_connection_network_quality) +
                        getNetworkQualityText(ping.quality)
            }
            connectionTypeText
        } else if (status is Status.NotAvailable) {
            stringResource(id = R.string.error_code_connection_not_available)
        } else if (status is Status.QrCodeInformation){
            // A null qrCodeInformation falls back to the undefined text, so the row never shows an
            // empty second line from a null value.
            status.qrCodeInformation ?: stringResource(id = R.string.error_code_connection_undefined)
        } else {
            // Reached by every status not matched above, which includes Loading.
            stringResource(id = R.string.error_code_connection_not_loading)
        }
    }

    @Composable
    private fun getNetworkQualityText(quality: Int): String {
        // The quality integer is matched against the PingResponses constants; any value outside
        // them gets the same undefined text as QUALITY_UNDEFINED.
        return when (quality) {
            PingResponses.QUALITY_UNDEFINED -> stringResource(id = R.string.error_code_connection_network_quality_undefined)
            PingResponses.QUALITY_PERFECT -> stringResource(id = R.string.error_code_connection_network_quality_perfect)
            PingResponses.QUALITY_GOOD -> stringResource(id = R.string.error_code_connection_network_quality_good)
            PingResponses.QUALITY_AVERAGE -> stringResource(id = R.string.error_code_connection_network_quality_average)
            PingResponses.QUALITY_NOT_GOOD -> stringResource(id = R.string.error_code_connection_network_quality_not_good)
            PingResponses.QUALITY_BAD -> stringResource(id = R.string.error_code_connection_network_quality_bad)
            PingResponses.QUALITY_LOST -> stringResource(id = R.string.error_code_connection_network_quality_lost)
            else -> stringResource(id = R.string.error_code_connection_network_quality_undefined)
        }
    }

    /**
     * Tells the base activity which view model class to create; the lazy viewModel below casts
     * that instance back to ErrorCodeViewModel.
     */
    override val viewModelClass = ErrorCodeViewModel::class.java
    override val viewModel by lazy { super.viewModel as ErrorCodeViewModel }

    /**
     * Groups view lookups in an anonymous object; the lazy delegate defers findViewById until the
     * first status arrives, after the layout from layoutResource has been set.
     */
    private val ui = object {
        val composeView by lazy { findViewById<ComposeView>(R.id.compose_view) }
    }

}
