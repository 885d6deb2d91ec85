package com.dranetor.fifa.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The right drawer: the list of lines. */
class HomeRightView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
