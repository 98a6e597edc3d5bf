// Stand-in for the outside banner ad network, which is not rebuilt here. It answers on the main
// looper with a plain coloured banner view, numbered so that banners can be told apart, and
// reaches no network.
package adnetwork

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object StandInAdNetwork {
    /** When set, every request is answered with no fill and this reason. */
    var noFillReason: String? = null
    var lastTargeting: Map<String, List<String>>? = null
    var lastContentUrl: String? = null
    private var bannerNumber = 0
    private val colors = intArrayOf(Color.rgb(25, 118, 210), Color.rgb(56, 142, 60), Color.rgb(198, 40, 40))

    fun loadBanner(
        context: Context,
        widthDp: Int,
        heightDp: Int,
        targeting: Map<String, List<String>>?,
        contentUrl: String?,
        completion: (View?, String?) -> Unit
    ) {
        lastTargeting = targeting
        lastContentUrl = contentUrl
        val reason = noFillReason
        Handler(Looper.getMainLooper()).post {
            if (reason != null) {
                completion(null, reason)
            } else {
                val density = context.resources.displayMetrics.density
                val view = TextView(context)
                bannerNumber++
                view.text = "Banner $bannerNumber"
                view.gravity = Gravity.CENTER
                view.setTextColor(Color.WHITE)
                view.setBackgroundColor(colors[bannerNumber % colors.size])
                view.layoutParams = ViewGroup.LayoutParams((widthDp * density).toInt(), (heightDp * density).toInt())
                completion(view, null)
            }
        }
    }
}
