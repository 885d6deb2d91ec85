/*
 * Works as a Glide request listener. A failed load is left to Glide, and a ready image is loaded
 * again from the same model into a new ImageView inside an AlertDialog. Returning false from both
 * callbacks lets Glide also deliver the result to its own target.
 */
package com.dranetor.fifa.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Shows the interstitial ad in a popup once its image is ready; a tap opens the ad's page. */
class AdPreloadListener(private val context: Context) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        // Without stored push info there is no ad address to open, so no popup is shown.
        val ad = UserManager.getPushInfo()?.interstitial_ad ?: return false
        val image = ImageView(context)
        image.adjustViewBounds = true
        Glide.with(context).load(model).into(image)
        val dialog = AlertDialog.Builder(context).setView(image).show()
        image.setOnClickListener {
            dialog.dismiss()
            UserManager.goSystemWeb(context, ad.url)
        }
        return false
    }
}
