/*
 * Draws a full-screen opaque overlay with a circular dot loader and a bold "Loading" label centred
 * in it. The loader's animation runs between startAnimation and stopAnimation, and it also stops
 * when the view leaves the window.
 */
package com.jaltelix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class StartupOverlayView(
  context: Context,
) : FrameLayout(context) {
  private val loader = DotMatrixCircularView(context)

  init {
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    setBackgroundColor(Color.parseColor("#FFFDFB"))
    // Being clickable and focusable lets the overlay absorb touches and focus, so views beneath it
    // get none.
    isClickable = true
    isFocusable = true
    alpha = 1f

    val content = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
    }
    content.addView(loader, LinearLayout.LayoutParams(dp(88), dp(88)))

    val label = TextView(context).apply {
      text = "Loading"
      setTextColor(Color.parseColor("#262B35"))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      gravity = Gravity.CENTER
      letterSpacing = 0.02f
    }
    content.addView(label, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(16)
    })

    addView(content)
  }

  override fun onDetachedFromWindow() {
    // Stops the loader when the overlay is removed, so the animation does not keep running.
    loader.stopAnimation()
    super.onDetachedFromWindow()
  }

  fun startAnimation() {
    loader.startAnimation()
  }

  fun stopAnimation() {
    loader.stopAnimation()
  }

  /**
   * Truncates, not rounds. For example, 88 dp at density 1.33 gives 117.04, which becomes 117 px.
   */
  private fun dp(value: Int): Int {
    return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      value.toFloat(),
      resources.displayMetrics,
    ).toInt()
  }
}
