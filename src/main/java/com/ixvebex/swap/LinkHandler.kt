/*
 * Opens a link string in whichever app handles ACTION_VIEW for its parsed URI.
 */
package com.ixvebex.swap

import android.content.Context
import android.content.Intent
import android.net.Uri

class LinkHandler {
    companion object {
        fun handleLink(link: String, context: Context) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            context.startActivity(intent)

        }
    }


}
