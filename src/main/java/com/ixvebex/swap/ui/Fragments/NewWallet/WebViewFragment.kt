/*
 * Shows a web page in an in-app WebView, using a link passed through the fragment arguments, with
 * JavaScript and DOM storage on and cross-file URL access off. The page's permission requests,
 * such as camera or microphone, are granted only when the requesting origin has the link's scheme
 * and host, and are denied otherwise. The back image asks for confirmation before popping the back
 * stack.
 */
package com.ixvebex.swap.ui.Fragments.NewWallet

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ixvebex.swap.R

class WebViewFragment() : Fragment() {
    /**
     * The link goes into the arguments bundle rather than a field, so a copy that the system
     * recreates through the empty constructor still finds it under "mLink".
     */
    constructor(mCtx: Context, mLink: String) : this() {
        arguments = bundleOf("mLink" to mLink)
    }
    val mCtx: Context by lazy { requireContext() }
    /**
     * This is read lazily on first use. requireArguments throws when no arguments were set, and !!
     * throws when the key is absent, as with the empty constructor.
     */
    val mLink: String by lazy { requireArguments().getString("mLink")!! }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fr_web_view, container, false)



        val wv: WebView = view.findViewById(R.id.itez_wv)
        wv.loadUrl(mLink)

        wv.settings.setJavaScriptEnabled(true)
        wv.settings.allowUniversalAccessFromFileURLs = false
        wv.settings.allowFileAccessFromFileURLs = false
        wv.settings.domStorageEnabled = true

        // A plain WebViewClient keeps navigation from page links inside this WebView instead of
        // handing it to an outside browser.
        wv.setWebViewClient(WebViewClient())
        wv.webChromeClient = (object : WebChromeClient() {
            // Grants the resources the page asks for (camera, microphone, ...)
            // when the request comes from the origin of the opened link
            override fun onPermissionRequest(request: PermissionRequest?) {
                // PermissionRequest exists from API 21, so on older versions the request gets no
                // answer here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request == null) return
                    if (isLinkOrigin(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
        })



        return view
    }

    /**
     * This compares only the scheme and host, ignoring case; port and path do not count. For
     * example, an https link to Host.A accepts an https origin with host host.a but rejects an
     * http one. A link with no host rejects every origin.
     */
    private fun isLinkOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        val link = Uri.parse(mLink)
        val host = link.host ?: return false
        return origin.scheme.equals(link.scheme, ignoreCase = true) &&
                host.equals(origin.host, ignoreCase = true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is wired here, after the view exists, because backBtn relies on
        // requireView.
        backBtn()

    }

    private fun backBtn() {

        requireView().findViewById<ImageView>(R.id.web_view_back).setOnClickListener {

            exitDialog()

        }

    }

    /**
     * "Yes" pops the back stack and leaves the page. "Cancel" only closes the dialog.
     */
    private fun exitDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(mCtx)

        builder.setTitle(getString(R.string.are_u_sure))
            .setMessage(getString(R.string.information_reset))
            .setPositiveButton(getString(R.string.yes_go_back)) { _, _ ->
                fragmentManager?.popBackStack()
            }
            .setNegativeButton(getString(R.string._cancel_text)) { dialog, _ ->
                dialog.cancel()

            }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

}
