// A plain stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
// MainActivity and its layout use. It loads and shows no ad; AdView is an empty view that keeps the
// banner's place.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    // There is nothing to set up, so initialization completes at once.
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Here loadAd ignores the request and shows nothing, whereas the SDK's AdView fetches an ad
     * and displays it in the view.
     */
    fun loadAd(request: AdRequest) {}
}
