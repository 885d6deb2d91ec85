// Stand-in for the FlycoRoundView library (not served by any registry here).
package com.flyco.roundview

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class RoundRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val delegate = RoundViewDelegate(this)

    fun getDelegate() = delegate
}
