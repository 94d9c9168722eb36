// Stand-in for the Google Mobile Ads SDK's banner view: it keeps the request it is asked to load
// and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var loadedRequest: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        loadedRequest = request
    }
}
