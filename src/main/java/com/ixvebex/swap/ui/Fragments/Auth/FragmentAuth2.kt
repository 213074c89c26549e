/*
 * Shows the second sign-in step: a QR image and a key text, both fetched with the stored access
 * token. onViewCreated loads the token and the REST helpers. Then init raises a loading overlay,
 * starts both requests and binds the copy, continue and back controls. The key callback fills the
 * text and lowers the overlay, and continue leads through openFragment to FragmentAuth3.
 */
package com.ixvebex.swap.ui.Fragments.Auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.Responses.KeyResponse
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class FragmentAuth2() : Fragment(){
    constructor(mCtx: Context) : this()
    val mCtx: Context by lazy { requireContext() }
    /**
     * Set in onViewCreated before init runs. Like mCtx, which comes from requireContext and
     * ignores the constructor argument, it cannot be read before then.
     */
    lateinit var sharedPreferences : SharedPreferences

    lateinit var restClient: RestClient
    lateinit var requests: Requests






    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_auth2,container,false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        restClient = RestClient()
        requests = Requests()


        // An absent key yields the default instead of null, so init is skipped only when getString
        // returns null.
        val accessToken = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS,"")



        if(accessToken != null){
            init(accessToken)
        }



    }



    /**
     * The overlay goes up before either request starts, since only the key callback or its error
     * handler takes it down.
     */
    private fun init(jwt : String) {

        animateSome()

        getQR(jwt)


        getKey(jwt)




        requireView().findViewById<ImageView>(R.id.copy_butt).setOnClickListener {
            copyToCB()
        }




        requireView().findViewById<Button>(R.id.resume_butt).setOnClickListener{
            openFragment(FragmentAuth3(mCtx))
        }


        requireView().findViewById<ImageView>(R.id.back_butt_fa2).setOnClickListener {

            // Pops the top back-stack entry, returning to the screen that added this one.
            fragmentManager?.popBackStack()

        }

    }

    private fun getKey(jwt: String) {



        // The loading overlay is hidden here, once a key arrives or the request fails; the QR
        // load never hides it.
        requests.getKey(restClient,jwt, errorHandler = { if (view != null) stopAnimate() }) { keyFromServer: KeyResponse? ->
            if (view == null) return@getKey
            // A null key leaves the text as it was and the overlay up.
            if (keyFromServer != null) {
                requireView().findViewById<TextView>(R.id.address_text).text = keyFromServer.key
                stopAnimate()


            }
        }


    }

    private fun getQR(jwt: String) {
        imageLoad(jwt)

    }

    private fun imageLoad(jwt : String) {

        // Each load gets its own OkHttp client and Picasso instance, so the token header is added
        // to this QR request only.
        val client = OkHttpClient.Builder()
            .addInterceptor(MyInterceptor(jwt)) //тут передаем jwt
            .build()


        val picasso = Picasso.Builder(mCtx)
            .downloader(OkHttp3Downloader(client))
            .build()

        // The base URL is the swap.baseUrl system property when set, else a fixed fallback, with
        // Constants.GET_QR appended.
        picasso.load(System.getProperty("swap.baseUrl", "https://backend.example/back-api/") + Constants.GET_QR).into(requireView().findViewById<ImageView>(R.id.qr_ic))
    }

    private fun animateSome() {

        requireView().findViewById<View>(R.id.animateAuth2).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animateAuth2).animate().alpha(0.5F).start()

        requireView().findViewById<ProgressBar>(R.id.progressAuth2).visibility =
            View.VISIBLE

    }

    private fun stopAnimate() {

        //gone animation
        requireView().findViewById<View>(R.id.animateAuth2).animate().alpha(0F).start()
        requireView().findViewById<View>(R.id.animateAuth2).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressAuth2).visibility =
            View.GONE


        //вернул - елевейшн
        requireView().findViewById<ConstraintLayout>(R.id.auth2_cl).elevation = 4F
    }


    private fun copyToCB() {
        // While the copied label is shown, the key is already on the clipboard and is put back later.
        if (requireView().findViewById<TextView>(R.id.address_text).text.toString() == getString(R.string.copied)) return
        // Saved before the label overwrites it, so the delayed task can restore it.
        val key = requireView().findViewById<TextView>(R.id.address_text).text

        val clipboard = mCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("key_auth2", requireView().findViewById<TextView>(R.id.address_text).text)
        clipboard.setPrimaryClip(clip)

        requireView().findViewById<ImageView>(R.id.copy_butt).setImageResource(R.drawable.ic_verification_mark)
        requireView().findViewById<TextView>(R.id.address_text).text = getString(R.string.copied)
        // After 2500 ms the icon and key return unless the view is gone. Two taps a second apart
        // copy once, because the second tap sees the copied label and returns.
        Handler().postDelayed({
            if (view == null) return@postDelayed
            requireView().findViewById<ImageView>(R.id.copy_butt).setImageResource(R.drawable.ic_content_copy_black_24dp)
            requireView().findViewById<TextView>(R.id.address_text).text = key
        }, 2500)


    }




    /**
     * Replaces R.id.container, using the class's simple name as the tag and the back-stack entry
     * name; nothing happens without an activity.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
                ?.addToBackStack(fragment.javaClass.simpleName)
                ?.commit()
    }


    class MyInterceptor(val jwtLocal: String) : Interceptor {

        /**
         * Rebuilds each outgoing request with the token as the Constants.AUTH header value,
         * replacing any earlier value, and passes it down the chain.
         */
        override fun intercept(chain: Interceptor.Chain): Response {

            val requestWithAuth = chain.request().newBuilder()
                .header(Constants.AUTH, jwtLocal) //адд хедер

                .build()

            return chain.proceed(requestWithAuth)
        }
    }


}
