package com.dranetor.fifa.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The left drawer: the account and its pages. */
class HomeLeftView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
