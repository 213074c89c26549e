/*
 * Shows a receive screen for one currency: its address as text and as a 256 by 256 QR bitmap, plus
 * an icon fetched by currency code. The address and code travel in the arguments bundle and are
 * read lazily, so they are still there after the framework recreates the fragment through the
 * no-argument constructor. Tapping the address copies it to the clipboard and shows a confirmation
 * for 1.5 seconds before restoring it, with isCopied blocking overlapping taps. A separate path
 * loads a QR image from a server through Picasso, using an OkHttp client whose interceptor adds an
 * auth header.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.ixvebex.swap.R
import com.ixvebex.swap.ui.Constants

import net.glxn.qrgen.android.QRCode

import okhttp3.Interceptor
import okhttp3.Response

class FragmentQR(): Fragment() {
    /**
     * The keys written here must match the keys read by mAddress and mCurrCode.
     */
    constructor(ctx: Context, address : String, currCode: String) : this() {
        arguments = bundleOf("mAdress" to address, "mCurrCode" to currCode)
    }

    private val mCtx: Context by lazy { requireContext() }
    /**
     * The !! throws if the fragment was created without going through the arguments constructor.
     */
    val mAddress: String by lazy { requireArguments().getString("mAdress")!! }
    val mCurrCode: String by lazy { requireArguments().getString("mCurrCode")!! }

    /**
     * True from a tap until the delayed restore runs, and while it is true further taps do
     * nothing.
     */
    var isCopied = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fr_qr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        requireView().findViewById<TextView>(R.id.toolbar_title_qr).setText(getString(R.string.receive) + " " + mCurrCode)

        val iconView = view.findViewById<ImageView>(R.id.qr_asset_icon)
        setImage(iconView)


        requireView().findViewById<TextView>(R.id.qrDesc).setText(getString(R.string.qrDesc) + mCurrCode)
        requireView().findViewById<TextView>(R.id.btc_address).setText(mAddress)


        val qrImage = QRCode.from(mAddress).withSize(256, 256).bitmap()
        requireView().findViewById<ImageView>(R.id.qr_code_img).setImageBitmap(qrImage)

        requireView().findViewById<TextView>(R.id.btc_address).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (!isCopied){
                    isCopied = true
                    copyToCB()
                }
            }
        })


        backbutt()
    }

    private fun setImage(ic: ImageView){
        val BASE_URL = "https://icons.example/icons/"
        // The file name is the currency code exactly as passed, with .png appended.
        val url = BASE_URL + mCurrCode + ".png"
        Log.i("url:", url)

        Picasso.get().load(url).into(ic);

    }

    private fun backbutt(){
        requireView().findViewById<ImageView>(R.id.back_butt_qr).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Pops the most recent back stack entry. If the stack is empty, nothing happens.
                getFragmentManager()?.popBackStack()
            }

        })
    }

    private fun getQR(jwt: String){
        imageLoad(jwt)
    }


    /**
     * A Picasso instance is built for each call, so only this request goes through the client that
     * carries the token.
     */
    private fun imageLoad(jwt: String){
        val client = okhttp3.OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(jwt))
            .build()


        Picasso.Builder(mCtx)
            .downloader(OkHttp3Downloader(client))
            .build()
            .load(
                "https://api.example/back-api/core/me/otp/qr"
            )
            .into(requireView().findViewById<ImageView>(R.id.qr_code_img))
    }

    private fun copyToCB(){
        // The address text is captured before it is replaced, so the delayed task can put it back.
        val address = requireView().findViewById<TextView>(R.id.btc_address).text
        val clipboard = mCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("btc_address", requireView().findViewById<TextView>(R.id.btc_address).text)
        clipboard.setPrimaryClip(clip)
        requireView().findViewById<TextView>(R.id.btc_address).setText(getString(R.string.copied), TextView.BufferType.EDITABLE)
        Handler().postDelayed(object : Runnable{
            override fun run() {
                // The view can be destroyed during the 1.5 second delay, and returning early keeps
                // requireView from throwing.
                if (view == null) return
                requireView().findViewById<TextView>(R.id.btc_address).setText(address, TextView.BufferType.EDITABLE)
                isCopied = false
            }
        }, 1500)
    }

    /**
     * Sets the token under the header name from Constants.AUTH on every request the client sends.
     * Any existing value under that name is replaced, and other headers are kept.
     */
    class AuthInterceptor(jwt: String) : Interceptor  {
        val jwtLocal = jwt;
        override fun intercept(chain: Interceptor.Chain): Response {
            var original = chain.request();
            var request = original.newBuilder()
                .header(Constants.AUTH, jwtLocal)
                .build()
            return chain.proceed(request)
        }
    }

}
