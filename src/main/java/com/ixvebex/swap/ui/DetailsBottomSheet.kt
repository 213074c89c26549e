/*
 * Shows the full details of one history entry on a fragment screen. The entry arrives serialized
 * in the fragment arguments. Once the layout is inflated, onViewCreated branches on the entry's
 * kind (transfer, exchange or device), and for transfers also on space, direction, type and
 * status. It fills or hides the title, icon, amounts, fee, status, address and blockchain button.
 * Amounts go through two formatters, one for coin amounts up to eight decimals and one for
 * fiat-style amounts without grouping, and USD values use rates read from shared preferences.
 * Tapping the address or its copy icon puts the address on the clipboard and shows a notice in its
 * place for 1500 ms, with isCopied blocking repeat copies meanwhile.
 */
package com.ixvebex.swap.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.ixvebex.swap.HistoryItem
import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps a public no-argument constructor because the fragment manager recreates fragments through
 * it. The item then comes back from the arguments bundle rather than from a field.
 */
class DetailsBottomSheet() : Fragment() {
    /**
     * Stores the item in the arguments under the key "mItem", the same key mItem reads back, so it
     * survives recreation through the no-argument constructor.
     */
    constructor(mCtx: Context, mItem: HistoryItem) : this() {
        arguments = bundleOf("mItem" to mItem)
    }
    /**
     * Resolved on first read, which must come after the fragment is attached, because
     * requireContext throws before that. Once read, the same Context is reused for the rest of
     * this instance's life.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * Read lazily from the key written by the secondary constructor. A fragment built without that
     * argument throws on first access, and the cast fails if the stored value is not a
     * HistoryItem.
     */
    val mItem: HistoryItem by lazy { requireArguments().getSerializable("mItem") as HistoryItem }

    /**
     * Holds the inflated root, but the rest of the class reads its views through requireView
     * instead.
     */
    private var fragmentView: View? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fr_details_bottom_sheet_new, container, false)
        return fragmentView
    }

    /**
     * True while the "copied" notice is showing. Without it, a second tap within 1500 ms would
     * copy the notice text itself and capture it as the text to restore, so the notice would stay
     * in place for good.
     */
    var isCopied: Boolean = false

    lateinit var sharedPreferences: SharedPreferences
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("item: ", mItem.toString())

        // The three rate keys below are read once per view creation, so a rate saved later only
        // shows after the view is rebuilt.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        // A rate the wallet screen hasn't saved yet reads as "", which is no number: the USD row
        // then stays empty.
        val btcPrice = sharedPreferences.getString(Constants.BTC_RATE, "")
        val ltcPrice = sharedPreferences.getString(Constants.LTC_RATE, "")
        val bchPrice = sharedPreferences.getString(Constants.BCH_RATE, "")

        // createdAt is non-null-asserted, so an entry without a timestamp throws here before
        // anything else is filled in.
        requireView().findViewById<TextView>(R.id.date).text = convertUnixToDate(mItem.createdAt!!)

        // A kind other than the three handled leaves every view as the layout defines it, and only
        // the back button below gets wired.
        when(mItem.kind) {

            "transfer" -> {
                // Both the icon and the address text copy the address. These listeners are set for
                // every transfer, even when the address views end up hidden.
                requireView().findViewById<ImageView>(R.id.copy_address_details).setOnClickListener {
                    if (!isCopied) {

                        isCopied = true
                        copyToCB()

                    }

                }
                requireView().findViewById<TextView>(R.id.address_tv_details).setOnClickListener {
                    if (!isCopied) {

                        isCopied = true
                        copyToCB()

                    }

                }
                // Any space other than "btc" takes the else branch. That branch shows the entry as
                // an internal fiat-style transfer with no USD line, no fee and no blockchain link.
                if(mItem.space == "btc") {

                    // With no linked address, the address row, its title and the copy icon are all
                    // hidden, so the copy listeners above can't be reached.
                    if(mItem.body.linkedAddress != null) {
                        requireView().findViewById<TextView>(R.id.address_tv_details).setText(mItem.body.linkedAddress)

                    } else {

                        requireView().findViewById<TextView>(R.id.status_title).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.address_tv_details).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.copy_address_details).visibility = View.GONE

                    }

                    // Any direction other than "send", including null, is treated as incoming.
                    if(mItem.body.direction == "send") {
                        requireView().findViewById<TextView>(R.id.main_title).text = mCtx.getString(R.string.sent)
                        requireView().findViewById<ImageView>(R.id.icon_details).setImageResource(R.drawable.ic_send)

                        // The code treats sent amounts as negative and strips the sign for
                        // display. For example, -0.0015 formats to "-0.0015" and shows as "0.0015
                        // BTC".
                        val amount = convertBalanceBTC(mItem.body.amount).replace("-","")
                        requireView().findViewById<TextView>(R.id.amount).text = amount + " " + mItem.body.coin

                        // The cost negates the amount to make it positive. For example, amount
                        // -0.5 with a stored rate of "30000" gives 15000.0, shown as "15000 USD".
                        // A coin outside BTC, LTC and BCH sets no USD text.
                        when(mItem.body.coin) {

                            "BTC" -> btcPrice?.toDoubleOrNull()?.let { rate ->

                                val cost = -(mItem.body.amount) * rate
                                requireView().findViewById<TextView>(R.id.amount_usd).text =
                                    convertBalanceCurrency(cost) + " USD"

                            }
                            "LTC" -> ltcPrice?.toDoubleOrNull()?.let { rate ->

                                val cost = -(mItem.body.amount) * rate
                                requireView().findViewById<TextView>(R.id.amount_usd).text =
                                    convertBalanceCurrency(cost) + " USD"

                            }
                            "BCH" -> bchPrice?.toDoubleOrNull()?.let { rate ->

                                val cost = -(mItem.body.amount) * rate
                                requireView().findViewById<TextView>(R.id.amount_usd).text =
                                    convertBalanceCurrency(cost) + " USD"

                            }
                        }

                        // The fee is negated before formatting, so a fee of -0.0001 displays as
                        // 0.0001. The label string comes first, then the number and the coin.
                        val fee = convertBalanceBTC(-mItem.body.fee)
                        requireView().findViewById<TextView>(R.id.amount_fee).text = getString(R.string._fee_dots) +
                                fee + " " + mItem.body.coin

                    } else {

                        // Only an explicit true counts here; null or false shows the plain
                        // received title and icon.
                        if(mItem.body.fromExternalExchange == true) {

                            requireView().findViewById<ImageView>(R.id.icon_details).setImageResource(R.drawable.ic_card)
                            requireView().findViewById<TextView>(R.id.main_title).text = mCtx.getString(R.string.card_deposit)

                        } else {
                            requireView().findViewById<TextView>(R.id.main_title).text = mCtx.getString(R.string.received)
                            requireView().findViewById<ImageView>(R.id.icon_details).setImageResource(R.drawable.ic_recieve)

                        }

                        requireView().findViewById<TextView>(R.id.amount).text = convertBalanceBTC(mItem.body.amount) + " " + mItem.body.coin
                        // Incoming amounts are used as they are, so the USD cost is amount times
                        // rate with no sign change.
                        when(mItem.body.coin) {

                            "BTC" -> btcPrice?.toDoubleOrNull()?.let { rate ->

                                val cost = mItem.body.amount * rate
                                requireView().findViewById<TextView>(R.id.amount_usd).text =
                                    convertBalanceCurrency(cost) + " USD"

                            }
                            "LTC" -> ltcPrice?.toDoubleOrNull()?.let { rate ->

                                val cost = mItem.body.amount * rate
                                requireView().findViewById<TextView>(R.id.amount_usd).text =
                                    convertBalanceCurrency(cost) + " USD"

                            }
                            "BCH" -> bchPrice?.toDoubleOrNull()?.let { rate ->

                                val cost = mItem.body.amount * rate
                                requireView().findViewById<TextView>(R.id.amount_usd).text =
                                    convertBalanceCurrency(cost) + " USD"

                            }
                        }
                        // Incoming transfers never show a fee line.
                        requireView().findViewById<TextView>(R.id.amount_fee).visibility = View.GONE

                    }

                    // An "internal" type is marked confirmed outright. Every other type, including
                    // null, gets the external label and the blockchain button.
                    when(mItem.body.type) {
                        "internal" -> {
                            requireView().findViewById<Button>(R.id.blockchain_button).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.type_title).text = getString(R.string._internal)
                            requireView().findViewById<TextView>(R.id.status).setTextColor(mCtx.resources.getColor(R.color.confirmation_green))
                            requireView().findViewById<TextView>(R.id.status).text = getString(R.string._status_confirmed)
                            requireView().findViewById<TextView>(R.id.amount_fee).visibility = View.GONE
                        }

                        else -> {

                            // A null status leaves the status text and colour as the layout
                            // defines them.
                            if(mItem.body.status != null) {

                                if (mItem.body.status == "confirmed") {

                                    requireView().findViewById<TextView>(R.id.status)
                                        .setTextColor(mCtx.resources.getColor(R.color.confirmation_green))
                                    requireView().findViewById<TextView>(R.id.status).text =
                                        getString(R.string._status_confirmed)

                                } else {
                                    // Any status other than "confirmed" counts as pending. The
                                    // icon is tinted grey and the status shows counts:
                                    // confirmations 2 and confirmationsRequired 6 give "2/6"
                                    // followed by the suffix string.
                                    requireView().findViewById<ImageView>(R.id.icon_details).setColorFilter(
                                        ContextCompat.getColor(
                                            mCtx, R.color.pending_grey
                                        ), PorterDuff.Mode.SRC_IN
                                    )
                                    val text =
                                        "${mItem.body.confirmations}/${mItem.body.confirmationsRequired}${mCtx.getString(R.string.confirmations_details)}"

                                    requireView().findViewById<TextView>(R.id.status).text = text

                                }
                            }

                            requireView().findViewById<Button>(R.id.blockchain_button).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.type_title).text = getString(R.string._external)

                            // Opens the explorer URL built from the per-coin prefix constant plus
                            // txid. For a coin outside the three listed, the tap does nothing.
                            requireView().findViewById<Button>(R.id.blockchain_button).setOnClickListener {

                                when(mItem.body.coin) {

                                    "BTC" -> {

                                            LinkHandler.handleLink("${Constants.BLOCKS}${mItem.body.txid}", mCtx)

                                    }
                                    "LTC" -> {

                                            LinkHandler.handleLink(
                                                "${Constants.BLOCKS_LTC}${mItem.body.txid}",
                                                mCtx
                                            )

                                    }
                                    "BCH" -> {

                                            LinkHandler.handleLink("${Constants.BLOCKS_BCH}${mItem.body.txid}", mCtx)

                                    }

                                }
                            }

                        }

                    }

                } else {

                    // Non-btc transfers show no explorer link, fee or USD line, and are always
                    // labelled internal and confirmed.
                    requireView().findViewById<Button>(R.id.blockchain_button).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.amount_fee).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.amount_usd).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.type_title).text = getString(R.string._internal)
                    requireView().findViewById<TextView>(R.id.status)
                        .setTextColor(mCtx.resources.getColor(R.color.confirmation_green))
                    requireView().findViewById<TextView>(R.id.status).text =
                        getString(R.string._status_confirmed)

                    // The amount uses the fiat formatter and the currency field rather than coin,
                    // so 12.5 in currency EUR shows as "12.5 EUR".
                    val text = convertBalanceCurrency(mItem.body.amount) + " " + mItem.body.currency
                    requireView().findViewById<TextView>(R.id.amount).text = text

                    if (mItem.body.direction == "send") {

                        requireView().findViewById<TextView>(R.id.main_title).text = mCtx.getString(R.string.sent)
                        requireView().findViewById<ImageView>(R.id.icon_details).setImageResource(R.drawable.ic_send)

                        // Sent entries show the destination address and received ones the source,
                        // so a copy takes whichever is shown.
                        requireView().findViewById<TextView>(R.id.address_tv_details).text = mItem.body.addressTo


                    } else {

                        requireView().findViewById<TextView>(R.id.main_title).text = mCtx.getString(R.string.received)
                        requireView().findViewById<ImageView>(R.id.icon_details).setImageResource(R.drawable.ic_recieve)

                        requireView().findViewById<TextView>(R.id.address_tv_details).text = mItem.body.addressFrom


                    }

                }

            }

            "exchange" -> {

                // Exchange entries hide the copy icon and the address text, and no copy listeners
                // are set for them.
                requireView().findViewById<ImageView>(R.id.copy_address_details).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.main_title).text = mCtx.getString(R.string.exchange)
                requireView().findViewById<Button>(R.id.blockchain_button).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.icon_details).setImageResource(R.drawable.ic_exchange)
                requireView().findViewById<TextView>(R.id.amount_fee).visibility = View.GONE

                // For "send", the main line is the currency amount and the second line the amount
                // labelled with a fixed "BTC". Otherwise, the main line is the amount with
                // feeCurrency and the second line the negated currency amount, which throws if
                // currencyAmount is null.
                if(mItem.body.direction == "send") {
                    requireView().findViewById<TextView>(R.id.amount).text =
                        convertBalanceCurrency(mItem.body.currencyAmount) + " " + mItem.body.currency
                    requireView().findViewById<TextView>(R.id.amount_usd).text =
                        convertBalanceBTC(mItem.body.amount) + " " + "BTC"

                } else {
                    requireView().findViewById<TextView>(R.id.amount).text =
                        convertBalanceBTC(mItem.body.amount) + " " + mItem.body.feeCurrency
                    requireView().findViewById<TextView>(R.id.amount_usd).text =
                        convertBalanceCurrency(-mItem.body.currencyAmount!!) + " " + mItem.body.currency

                }

                // Exchange entries are always shown confirmed, with no status check.
                requireView().findViewById<TextView>(R.id.status)
                    .setTextColor(mCtx.resources.getColor(R.color.confirmation_green))
                requireView().findViewById<TextView>(R.id.status).text =
                    getString(R.string._status_confirmed)

                requireView().findViewById<TextView>(R.id.status_title).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.address_tv_details).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.type_title).text = getString(R.string._exchange)

            }

            "device" -> {

                requireView().findViewById<ImageView>(R.id.copy_address_details).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.blockchain_button).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.amount_fee).visibility =
                    View.GONE
                // Device entries are always shown confirmed, with no status check.
                requireView().findViewById<TextView>(R.id.status)
                    .setTextColor(mCtx.resources.getColor(R.color.confirmation_green))
                requireView().findViewById<TextView>(R.id.status).text =
                    getString(R.string._status_confirmed)

                // Device amounts use the fiat formatter and a fixed USD label with no rate
                // conversion, so 249.5 shows as "249.5 USD".
                requireView().findViewById<TextView>(R.id.amount).text = convertBalanceCurrency(mItem.body.amount) + " " + "USD"
                requireView().findViewById<TextView>(R.id.amount_usd).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.status_title).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.address_tv_details).visibility = View.GONE

                if (mItem.body.direction == "send") {

                    requireView().findViewById<TextView>(R.id.main_title).text = mCtx.getString(R.string._device_purchase)
                    requireView().findViewById<ImageView>(R.id.icon_details).setImageResource(R.drawable.ic_device_activity)
                    requireView().findViewById<TextView>(R.id.type_title).text = getString(R.string._device_purchase)

                } else {

                    requireView().findViewById<TextView>(R.id.main_title).text = mCtx.getString(R.string._device_sale)
                    requireView().findViewById<ImageView>(R.id.icon_details).setImageResource(R.drawable.ic_device_sell_activity)
                    requireView().findViewById<TextView>(R.id.type_title).text = getString(R.string._device_sale)

                }
            }
        }

        // Wired for every kind. If the fragment has no manager at the time of the tap, nothing
        // happens.
        requireView().findViewById<ImageView>(R.id.back_butt_hitsory_item).setOnClickListener {
            fragmentManager?.popBackStack()
        }

    }

    /**
     * Locale.UK uses a dot for decimals and a comma for grouping, and trailing zeros are dropped.
     * For example, 1234.5 becomes "1,234.5", 0.00000001 keeps all eight digits, and a ninth
     * decimal is rounded away.
     */
    private fun convertBalanceBTC(balance: Double?): String {

        val numFormat = NumberFormat.getNumberInstance(Locale.UK)
        numFormat.minimumFractionDigits = 0
        numFormat.maximumFractionDigits = 8
        return numFormat.format(balance)

    }

    /**
     * Applying the pattern removes grouping, and the fraction limits set after it override the
     * pattern's two decimals, so up to four decimals are kept. For example, 1234.56789 becomes
     * "1234.5679" and 15000.0 becomes "15000"; negative values keep their minus sign.
     */
    private fun convertBalanceCurrency(balance: Double?): String {

        val numFormat = NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat
        numFormat.applyPattern("###.##")
        numFormat.minimumFractionDigits = 0
        numFormat.maximumFractionDigits = 4
        return numFormat.format(balance)

    }

    /**
     * Takes seconds as a Double and drops the fraction before scaling to milliseconds, so
     * 1600000000.9 becomes 1600000000000 ms. It formats with the device's default locale and time
     * zone.
     */
    private fun convertUnixToDate(unixTime: Double): String {

        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val netDate = Date(unixTime.toLong() * 1000)
        return sdf.format(netDate)

    }

    /**
     * Copies whatever the address view shows at that moment, so it must only run while that text
     * is the address; the isCopied check in both callers ensures this.
     */
    private fun copyToCB() {

        // Captured before the notice overwrites the view, so the delayed callback can put it back.
        val txt = requireView().findViewById<TextView>(R.id.address_tv_details).text

        val cb = mCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // The clip label is the same whatever the coin or space of the entry.
        val clip = ClipData.newPlainText("btc_address", requireView().findViewById<TextView>(R.id.address_tv_details).text)

        cb.setPrimaryClip(clip)

        // Show the "copied" notice in place of the address, then restore it
        requireView().findViewById<TextView>(R.id.address_tv_details).setText(getString(R.string.copied), TextView.BufferType.EDITABLE)
        // Restores the address after 1500 ms and re-enables copying, unless the view is gone by
        // then. The callback uses requireView, so it runs against the view that is current at
        // that moment.
        Handler().postDelayed({
            if (view == null) return@postDelayed
            requireView().findViewById<TextView>(R.id.address_tv_details).setText(txt, TextView.BufferType.EDITABLE)
            // Clearing the flag only here keeps copying blocked until the address text is back in
            // place.
            isCopied = false
        }, 1500)
    }

}
