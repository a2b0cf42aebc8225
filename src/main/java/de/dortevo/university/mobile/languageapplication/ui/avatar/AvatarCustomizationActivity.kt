/*
 * Shows the avatar shop screen, where items are sorted into five slots (Head, Face, Neck, Back,
 * Tail) and the user can buy, wear or take them off. Data flows one way: the view model publishes
 * streams such as items, icons, money, dressed and purchased sets, slot availability, sync
 * progress, avatar bitmaps and ping. initializeListeners subscribes to each stream and renders it.
 * User actions such as tab clicks, buy, wear, undress and profile go back as view model calls. ui,
 * tabsList and shopAdapter are lateinit and set in initialize, so initializeUi,
 * initializeListeners and onResume can only run after it. lastSelectedTabId, slotsShownOnce and
 * shopItemIcons carry state between the subscriptions and the click handlers.
 */
package de.dortevo.university.mobile.languageapplication.ui.avatar

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem
import de.dortevo.university.mobile.languageapplication.data.tools.formatPrice
import de.dortevo.university.mobile.languageapplication.data.tools.isAnonymous
import de.dortevo.university.mobile.languageapplication.data.tools.isLost
import de.dortevo.university.mobile.languageapplication.data.tools.isNotLost
import de.dortevo.university.mobile.languageapplication.data.tools.isTeacher
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeOnUiThread

import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class AvatarCustomizationActivity : BaseActivity() {

    /**
     * Holds every view lookup for the screen; it is created in initialize, and any access before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var ui: UIObjects

    override val layoutResource = R.layout.activity_avatar_customization

    override val viewModelClass = AvatarCustomizationViewModel::class.java

    /**
     * Narrows the base class view model to this screen's type; the cast runs once, on first
     * access.
     */
    override val viewModel by lazy { super.viewModel as AvatarCustomizationViewModel }

    /**
     * Kept in the same order as the five slot tabs; onTabClick walks it to swap selected and plain
     * icons.
     */
    private lateinit var tabsList: List<ImageView>
    /**
     * -1 matches no view id, so the first tab selection always passes the repeat check in
     * onTabClick and loads items.
     */
    private var lastSelectedTabId = -1
    /**
     * Becomes true on the first ready state and never goes back; after that, loading() no longer
     * hides the tabs.
     */
    private var slotsShownOnce = false
    /**
     * Item id to icon bitmap, replaced as a whole by each icons emission; the dialogs read it and
     * get null for items whose icon has not arrived yet.
     */
    private var shopItemIcons: Map<Long, Bitmap> = mutableMapOf()
    private var selectedShopItem: AvatarOfflineBundleItem? = null
    private lateinit var shopAdapter: ShopAdapter
    /**
     * Set by the view model's next stream; navigate() reads it, so a navigate state arriving
     * before any next emission would throw.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    override fun onResume() {
        super.onResume()
        // The spotPing subscription only reacts to new emissions, so the warning is recomputed
        // here from the current ping value when the screen comes back.
        ui.spotServerConnectionStatusWarning.visibility = if (viewModel.spotClientPing.isLost()) View.VISIBLE else View.GONE
    }

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initialize() {
        super.initialize()
        this.ui = UIObjects()
        this.tabsList = listOf(ui.headButton, ui.faceButton, ui.neckButton, ui.backButton, ui.tailButton)
        this.shopAdapter = ShopAdapter()
        this.ui.itemsRecyclerView.adapter = shopAdapter
        // In landscape, items are shown in a vertical grid with 2 columns on tablets and 1
        // otherwise; in portrait they form a single horizontal strip.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val numberOfColumns = if (this.resources.getBoolean(R.bool.isTablet)) 2 else 1
            this.ui.itemsRecyclerView.layoutManager = GridLayoutManager(this, numberOfColumns)
        } else {
            this.ui.itemsRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        }
        this.ui.itemsRecyclerView.setHasFixedSize(false)
        // The list stays hidden until the first items emission makes it visible.
        this.ui.itemsRecyclerView.visibility = View.INVISIBLE
    }

    override fun initializeUi() {
        ui.loading.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ak_progress_opaque_color))
        ui.updateOngoingTitle.text = getString(R.string.avatar_updating_dolphin_items)
        ui.updateOngoingBody.text = getString(R.string.avatar_offline_changes)
        ui.updateOngoingOk.text = getString(R.string.avatar_updating_ok)
        /* Show the spot server connection status icon only while connected. */
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
        // Only recolours the icon if the line above left it visible, so these two calls must stay
        // in this order.
        updateUISpotServerIconColor()
    }

    override fun initializeListeners() {
        // States for which States.shallThrottle is true go here; throttleFirst keeps only the
        // first one in each 500 ms window, so a repeated "navigate" cannot start the next screen
        // twice.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeOnUiThread({
                when (it) {
                    "navigate" -> navigate()
                }
            })
        )
        // The filter is the complement of the one above, so each state reaches exactly one
        // subscription; strings other than the three listed are ignored.
        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeOnUiThread({ state ->
                when (state) {
                    "error" -> runOnUiThread { error() }
                    "loading" -> runOnUiThread { loading() }
                    "ready" -> runOnUiThread { ready() }
                }
            })
        )
        // Only stores the target class, so it is not moved to the UI thread.
        subscription(viewModel.next.subscribe { next -> nextActivity = next })
        // Anonymous is checked before teacher; any other user gets the avatar icon.
        subscription(viewModel.activeUser.subscribeOnUiThread({ user ->
            ui.endButton.visibility = View.VISIBLE
            if (user.isAnonymous())
                ui.endButton.setImageResource(R.drawable.ic_account_outline_dark_blue_24dp)
            else if (user.isTeacher())
                ui.endButton.setImageResource(R.drawable.ic_account_dark_blue_24dp)
            else
                ui.endButton.setImageResource(R.drawable.ic_dolphin_avatar)
        }))
        // A new item list clears the remembered purchase selection and hides the bottom loading
        // indicator shown by loading().
        subscription(viewModel.items.subscribeOnUiThread({ items ->
            shopAdapter.setItems(items)
            ui.itemsRecyclerView.visibility = View.VISIBLE
            selectedShopItem = null
            ui.bottomLoadingIndicator.visibility = View.GONE
        }))
        subscription(viewModel.icons.subscribeOnUiThread({ icons ->
            shopItemIcons = icons
            shopAdapter.setIcons(icons)
        }))
        // The formatter is a currency format with its symbol blanked and no fraction digits, so
        // only the locale's grouping remains; in a US locale, 12345 is shown as "12,345".
        subscription(viewModel.money.subscribeOnUiThread({ virtualMoney ->
            val currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault()) as DecimalFormat
            currencyFormatter.maximumFractionDigits = 0
            val decimalSymbols = currencyFormatter.decimalFormatSymbols
            decimalSymbols.currencySymbol = ""
            currencyFormatter.decimalFormatSymbols = decimalSymbols
            ui.toolbarCoinButton.visibility = View.VISIBLE
            ui.toolbarCoinsBadgeView.visibility = View.VISIBLE
            ui.toolbarCoinsBadgeView.text = currencyFormatter.format(virtualMoney.value)
        }))
        subscription(viewModel.dressed.subscribeOnUiThread({ items -> shopAdapter.setDressedItems(items) }))
        subscription(viewModel.purchased.subscribeOnUiThread({ items -> shopAdapter.setPurchasedItems(items) }))
        // Comparing with true hides a tab both when its key is missing and when its value is
        // false.
        subscription(viewModel.slotsAvailable.subscribeOnUiThread({ slots ->
            ui.headButton.visibility = if (slots["Head"] == true) View.VISIBLE else View.GONE
            ui.faceButton.visibility = if (slots["Face"] == true) View.VISIBLE else View.GONE
            ui.neckButton.visibility = if (slots["Neck"] == true) View.VISIBLE else View.GONE
            ui.backButton.visibility = if (slots["Back"] == true) View.VISIBLE else View.GONE
            ui.tailButton.visibility = if (slots["Tail"] == true) View.VISIBLE else View.GONE
        }))
        // Selection pushed from the view model goes through onTabClick, so it gets the same repeat
        // check and icon swap as a user tap.
        subscription(viewModel.selectSlot.subscribeOnUiThread({ slot ->
            when(slot) {
                "Back" -> onTabClick(ui.backButton)
                "Face" -> onTabClick(ui.faceButton)
                "Head" -> onTabClick(ui.headButton)
                "Neck" -> onTabClick(ui.neckButton)
                "Tail" -> onTabClick(ui.tailButton)
            }
        }))
        // Only a rejected purchase produces UI; the view model's other streams are expected to
        // show a successful one.
        subscription(viewModel.purchaseStatus.subscribeOnUiThread({ approved ->
            if (!approved) showBuyFailPopup()
        }))
        subscription(viewModel.syncComplete.subscribeOnUiThread({
            ui.updateOngoingPanel.visibility = View.GONE
            stopSyncIconAnimation()
        }))
        // Progress is a fraction that is turned into a whole percentage, e.g. 0.425f gives 42. The
        // animation stops only at exactly 1.0f.
        subscription(viewModel.syncProgress.subscribeOnUiThread({ progress ->
            ui.updateOngoingStatus.text = getString(R.string.avatar_updating, (progress * 100).toInt())
            if (progress != 1.0f) startSyncIconAnimation() else stopSyncIconAnimation()
        }))
        subscription(viewModel.avatar.subscribeOnUiThread({ bitmap -> ui.avatarImageView.setImageBitmap(bitmap) }))
        subscription(viewModel.background.subscribeOnUiThread({ bitmap -> ui.backgroundImage.setImageBitmap(bitmap) }))
        subscription(viewModel.spotPing.subscribeOnUiThread({ ping ->
            updateUISpotServerIconColor()
            ui.spotServerConnectionStatusWarning.visibility = if (ping.isLost()) View.VISIBLE else View.GONE
        }))

        // These are the actions of the top on-screen information banner: one triggers a bundle
        // update, the other retries after an error.
        subscription(onScreenInformation.top.onImply.subscribe { viewModel.updateBundle() })
        subscription(onScreenInformation.top.onError.subscribe { viewModel.retry() })

        ui.toolbarBack.setOnClickListener { finish() }
        ui.endButton.setOnClickListener { viewModel.userProfile() }
        // The sync button only opens the status panel; the OK button below closes it again.
        ui.toolbarSyncButton.setOnClickListener { ui.updateOngoingPanel.visibility = View.VISIBLE }
        ui.updateOngoingOk.setOnClickListener { ui.updateOngoingPanel.visibility = View.GONE }

        for (tab in tabsList) tab.setOnClickListener { view -> onTabClick(view as ImageView) }
        // The tapped item is remembered, and its icon, if already loaded, is passed to the
        // confirmation dialog.
        shopAdapter.setPurchaseClickListener { item ->
            selectedShopItem = item
            showBuyItemPopup(item, shopItemIcons[item.id])
        }
        shopAdapter.setWearClickListener { item -> viewModel.wear(item.id) }
        shopAdapter.setUndressClickListener { item -> showUndressItemPopup(item, shopItemIcons[item.id]) }
    }

    /**
     * A tap on the tab that is already selected is ignored, so items are not reloaded. Otherwise
     * the matching slot's items are loaded and every tab's icon is reset: the clicked tab gets its
     * selected image and the others their plain one. The else branches are only reached for ids
     * outside the five tabs.
     */
    private fun onTabClick(clickedView: ImageView) {
        if (clickedView.id == lastSelectedTabId) return
        lastSelectedTabId = clickedView.id
        when(clickedView.id) {
            R.id.headButton -> viewModel.loadHeadItems()
            R.id.faceButton -> viewModel.loadFaceItems()
            R.id.neckButton -> viewModel.loadNeckItems()
            R.id.backButton -> viewModel.loadBackItems()
            R.id.tailButton -> viewModel.loadTailItems()
        }
        for (tab in tabsList) {
            if (clickedView.id == tab.id) {
                val imageId = when (clickedView.id) {
                    R.id.headButton -> R.drawable.ic_customise_headwear_selected
                    R.id.faceButton -> R.drawable.ic_customise_facewear_selected
                    R.id.neckButton -> R.drawable.ic_customise_neckwear_selected
                    R.id.backButton -> R.drawable.ic_customise_back_selected
                    R.id.tailButton -> R.drawable.ic_customise_tail_selected
                    else -> R.drawable.ic_users_24dp
                }
                clickedView.setImageResource(imageId)
            } else {
                val imageId = when (tab.id) {
                    R.id.headButton -> R.drawable.ic_customise_headwear
                    R.id.faceButton -> R.drawable.ic_customise_facewear
                    R.id.neckButton -> R.drawable.ic_customise_neckwear
                    R.id.backButton -> R.drawable.ic_customise_back
                    R.id.tailButton -> R.drawable.ic_customise_tail
                    else -> R.drawable.ic_users_24dp
                }
                tab.setImageResource(imageId)
            }
        }
    }

    /**
     * Before the first ready state, all tabs and the divider are hidden and the bottom indicator
     * is shown; afterwards, only the central spinner reacts to loading.
     */
    private fun loading() {
        ui.loading.visibility = View.VISIBLE
        if (!slotsShownOnce) {
            ui.headButton.visibility = View.INVISIBLE
            ui.faceButton.visibility = View.INVISIBLE
            ui.neckButton.visibility = View.INVISIBLE
            ui.backButton.visibility = View.INVISIBLE
            ui.tailButton.visibility = View.INVISIBLE
            ui.divider?.visibility = View.INVISIBLE
            ui.bottomLoadingIndicator.visibility = View.VISIBLE
        }
    }

    /**
     * Tab visibility is not restored here; it comes from the slotsAvailable stream, and only the
     * divider is shown on the first ready state.
     */
    private fun ready() {
        ui.loading.visibility = View.GONE
        if (!slotsShownOnce) {
            slotsShownOnce = true
            ui.divider?.visibility = View.VISIBLE
        }
    }

    /**
     * An error also ends any sync animation, since no syncComplete may follow.
     */
    private fun error() {
        ui.loading.visibility = View.GONE
        stopSyncIconAnimation()
    }

    @SuppressLint("SetTextI18n")
    private fun showBuyItemPopup(item: AvatarOfflineBundleItem, itemBitmap: Bitmap?) {
        // Listeners are attached after show() and capture the created dialog. Approve dismisses
        // the dialog first and then asks the view model to buy; the result comes back through
        // purchaseStatus.
        val mBuilder = AlertDialog.Builder(this)
        val mView = layoutInflater.inflate(R.layout.dialog_avatar_buy_item, null)
        mBuilder.setView(mView)
        val itemImage = mView.findViewById<ImageView>(R.id.itemImage)
        val itemPrice = mView.findViewById<TextView>(R.id.itemPrice)
        val cancelButton = mView.findViewById<Button>(R.id.cancelButton)
        val approveButton = mView.findViewById<Button>(R.id.approveButton)
        itemPrice.text = item.price.formatPrice()
        if (itemBitmap != null) {
            itemImage.setImageBitmap(itemBitmap)
            itemImage.contentDescription = item.name
        }
        mBuilder.setCancelable(true)
        val dialog = mBuilder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
        cancelButton.setOnClickListener { if (dialog.isShowing) dialog.dismiss() }
        approveButton.setOnClickListener {
            if (dialog.isShowing) dialog.dismiss()
            viewModel.purchase(item.id)
        }
    }

    private fun showBuyFailPopup() {
        // Returns early when the activity is finishing, because showing a dialog on a finishing
        // window can fail.
        if (this.isFinishing) return;
        val mBuilder = AlertDialog.Builder(this)
        val mView = layoutInflater.inflate(R.layout.dialog_avatar_buy_fail, null)
        mBuilder.setView(mView)
        // This layout's only button reuses the cancelButton id and acts as OK.
        val okButton: Button = mView.findViewById(R.id.cancelButton)
        mBuilder.setCancelable(true)
        val dialog: AlertDialog = mBuilder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
        okButton.setOnClickListener { if (dialog.isShowing) dialog.dismiss() }
    }

    private fun showUndressItemPopup(item: AvatarOfflineBundleItem?, itemBitmap: Bitmap?) {
        // A null item shows nothing.
        if (item == null) return
        val mBuilder = AlertDialog.Builder(this)
        val mView = layoutInflater.inflate(R.layout.dialog_avatar_undress_item, null)
        mBuilder.setCancelable(true)
        mBuilder.setView(mView)
        val itemImage = mView.findViewById<ImageView>(R.id.itemImage)
        val cancelButton = mView.findViewById<Button>(R.id.cancelButton)
        val approveButton = mView.findViewById<Button>(R.id.approveButton)
        if (itemBitmap != null) {
            itemImage.setImageBitmap(itemBitmap)
            itemImage.contentDescription = item.name
        }
        val dialog = mBuilder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
        cancelButton.setOnClickListener { if (dialog.isShowing) dialog.dismiss() }
        approveButton.setOnClickListener {
            if (dialog.isShowing) dialog.dismiss()
            viewModel.undress(item.id)
        }
    }

    private fun setSpotServerConnectionStatus(isConnected: Boolean) {
        // GONE rather than INVISIBLE, so updateUISpotServerIconColor skips recolouring while
        // disconnected.
        ui.spotServerIcon.visibility = if (isConnected) View.VISIBLE else View.GONE
    }

    private fun updateUISpotServerIconColor() {
        if (ui.spotServerIcon.visibility == View.VISIBLE)
            // The icon image is the ok badge while the ping is not lost, and the warning badge
            // otherwise.
            ui.spotServerIcon.setImageResource(if (viewModel.spotClientPing.isNotLost()) R.drawable.shape_badge_spot_server_connection_ok else R.drawable.shape_badge_spot_server_connection_warning)
    }

    private fun navigate() {
        val intent = Intent()
        // The target is the class last received from viewModel.next, and the activity uses a fade
        // transition.
        intent.setClass(this.applicationContext, nextActivity)
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun startSyncIconAnimation() {
        // The button's visibility doubles as the "animating" flag, so repeated progress updates do
        // not restart the rotation.
        if (ui.toolbarSyncButton.visibility == View.VISIBLE) return
        val context = WeakReference(applicationContext).get()
        context?.let{
            val animation = AnimationUtils.loadAnimation(context, R.anim.ic_sync_rotate)
            ui.toolbarSyncButton.startAnimation(animation)
        }
        ui.toolbarSyncButton.visibility = View.VISIBLE
    }

    private fun stopSyncIconAnimation() {
        // Only acts if the button is visible, so calling it with no sync running does nothing.
        if (ui.toolbarSyncButton.visibility == View.VISIBLE) {
            ui.toolbarSyncButton.clearAnimation()
            ui.toolbarSyncButton.visibility = View.GONE
        }
    }

    /**
     * Every lookup runs when the object is constructed, so it must be created after the content
     * view is set. divider is nullable and used with ?., so a layout without it still works.
     */
    private inner class UIObjects {

        val avatarImageView: ImageView = findViewById(R.id.avatarImageView)
        val backButton: ImageView = findViewById(R.id.backButton)
        val backgroundImage: ImageView = findViewById(R.id.backgroundImage)
        val bottomLoadingIndicator: ProgressBar = findViewById(R.id.bottomLoadingIndicator)
        val divider: View? = findViewById(R.id.divider)
        val endButton: ImageButton = findViewById(R.id.endButton)
        val faceButton: ImageView = findViewById(R.id.faceButton)
        val headButton: ImageView = findViewById(R.id.headButton)
        val itemsRecyclerView: RecyclerView = findViewById(R.id.itemsRecyclerView)
        val loading: ProgressBar = findViewById(R.id.loading)
        val neckButton: ImageView = findViewById(R.id.neckButton)
        val spotServerConnectionStatusWarning: TextView = findViewById(R.id.spotServerConnectionStatusWarning)
        val spotServerIcon: ImageView = findViewById(R.id.topMenuSpotServerIcon)
        val tailButton: ImageView = findViewById(R.id.tailButton)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
        val toolbarCoinButton: ImageView = findViewById(R.id.toolbarCoinButton)
        val toolbarCoinsBadgeView: TextView = findViewById(R.id.toolbarCoinsBadgeView)
        val toolbarSyncButton: ImageButton = findViewById(R.id.toolbarSyncButton)
        val updateOngoingBody: TextView = findViewById(R.id.updateOngoingBody)
        val updateOngoingOk: Button = findViewById(R.id.updateOngoingOk)
        val updateOngoingPanel: ConstraintLayout = findViewById(R.id.updateOngoingPanel)
        val updateOngoingStatus: TextView = findViewById(R.id.updateOngoingStatus)
        val updateOngoingTitle: TextView = findViewById(R.id.updateOngoingTitle)

    }

}
