package com.ixvebex.swap

import android.content.Context
import android.content.Intent
import android.net.Uri

class LinkHandler {
    companion object {
        fun handleLink(string: String, context: Context) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(string))
            // Throws ActivityNotFoundException when no installed app can handle the parsed URI.
            context.startActivity(intent)

        }
    }


}
