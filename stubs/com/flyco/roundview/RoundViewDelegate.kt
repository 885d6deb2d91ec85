// Stand-in for the FlycoRoundView library (not served by any registry here): draws its view's
// background as a rounded rectangle, redrawn on each change of colour or stroke.
package com.flyco.roundview

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

class RoundViewDelegate(private val view: View) {
    private var backgroundColor = Color.TRANSPARENT
    private var strokeColor = Color.TRANSPARENT
    private var strokeWidth = 1

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        update()
    }

    fun setStrokeColor(color: Int) {
        strokeColor = color
        update()
    }

    /** The width in dp. */
    fun setStrokeWidth(width: Int) {
        strokeWidth = width
        update()
    }

    private fun update() {
        val density = view.resources.displayMetrics.density
        view.background = GradientDrawable().apply {
            setColor(backgroundColor)
            // Fixed at 20 dp here; FlycoRoundView reads the radius from rv_cornerRadius.
            cornerRadius = 20 * density
            setStroke((strokeWidth * density).toInt(), strokeColor)
        }
    }
}
