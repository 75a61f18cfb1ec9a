/*
 * Draws a 5×5 grid of dots in which twelve edge cells form a ring, and animates a bright spot
 * travelling around that ring. startAnimation drives phase linearly from 0 to 12 and loops,
 * redrawing on each frame. onDraw measures each ring dot's wrap-around distance from phase and
 * picks an opacity tier and glow from it. Detaching from the window stops the animator.
 */
package com.jaltelix.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs
import kotlin.math.min

internal class DotMatrixCircularView(context: Context) : View(context) {
  companion object {
    private const val GRID_SIZE = 5
    /**
     * Grid cells as row*5+col, listed clockwise from row 0 col 1; a cell's position in this array
     * is its ring position, which is what phase is compared against.
     */
    private val RING_INDICES = intArrayOf(1, 2, 3, 9, 14, 19, 23, 22, 21, 15, 10, 5)
    /**
     * Ring positions cycle through these by modulo 6, so positions 0 and 6 share a colour.
     */
    private val RING_COLORS =
        intArrayOf(
            Color.parseColor("#14B8A6"),
            Color.parseColor("#20C997"),
            Color.parseColor("#34D399"),
            Color.parseColor("#5EE0B5"),
            Color.parseColor("#6EE7B7"),
            Color.parseColor("#34D399"))
  }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Maps a grid cell to its ring position, or -1 for the four corners and the inner 3×3 cells.
   */
  private val ringLookup = IntArray(GRID_SIZE * GRID_SIZE) { -1 }
  private var anim: ValueAnimator? = null
  private var phase = 0f

  init {
    // The glow from setShadowLayer on circles is drawn on a software layer.
    setLayerType(LAYER_TYPE_SOFTWARE, null)
    RING_INDICES.forEachIndexed { position, cell -> ringLookup[cell] = position }
  }

  fun startAnimation() {
    if (anim?.isRunning == true) return
    // With system animations off, a single still frame is drawn with the head at ring position 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
      phase = 0f
      invalidate()
      return
    }
    anim =
        ValueAnimator.ofFloat(0f, RING_INDICES.size.toFloat()).apply {
          duration = 1200L
          repeatCount = ValueAnimator.INFINITE
          interpolator = LinearInterpolator()
          addUpdateListener {
            phase = it.animatedValue as Float
            postInvalidateOnAnimation()
          }
          start()
        }
  }

  fun stopAnimation() {
    anim?.cancel()
    anim = null
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val dot = dpF(8f)
    val gap = dpF(7f)
    val radius = dot / 2f
    // 5×8 + 4×7 = 68 dp; the grid is centred, and startX/startY are the centre of the first dot.
    val gridSize = GRID_SIZE * dot + (GRID_SIZE - 1) * gap
    val startX = (width - gridSize) / 2f + radius
    val startY = (height - gridSize) / 2f + radius

    for (row in 0 until GRID_SIZE) {
      for (col in 0 until GRID_SIZE) {
        val ring = ringLookup[row * GRID_SIZE + col]
        val cx = startX + col * (dot + gap)
        val cy = startY + row * (dot + gap)

        if (ring < 0) {
          paint.clearShadowLayer()
          paint.color = Color.parseColor("#BFEDE0")
          paint.alpha = 45
        } else {
          // Example: phase 3.3 gives ring 3 d=0.3 (0.98), rings 2 and 4 d=1.3 and 0.7 (0.68),
          // rings 1 and 5 (0.40), the rest 0.16.
          val d = circularDistance(phase, ring.toFloat(), RING_INDICES.size.toFloat())
          val alpha =
              when {
                d < 0.55f -> 0.98f
                d < 1.55f -> 0.68f
                d < 2.55f -> 0.40f
                else -> 0.16f
              }
          paint.color = RING_COLORS[ring % RING_COLORS.size]
          // Alpha is set after color because assigning color also replaces the alpha.
          paint.alpha = (alpha * 255f).toInt()

          // Only the two brightest tiers glow: 7 dp for the head, 4 dp for its neighbours.
          if (alpha >= 0.68f) {
            paint.setShadowLayer(dpF(if (alpha > 0.9f) 7f else 4f), 0f, 0f, paint.color)
          } else {
            paint.clearShadowLayer()
          }
        }
        canvas.drawCircle(cx, cy, radius, paint)
      }
    }
    paint.clearShadowLayer()
  }

  override fun onDetachedFromWindow() {
    stopAnimation()
    super.onDetachedFromWindow()
  }

  private fun dpF(value: Float): Float =
      TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          value,
          resources.displayMetrics)

  private fun circularDistance(current: Float, target: Float, size: Float): Float {
    // Example: current 11.5, target 0, size 12 gives direct 11.5 and a result of min(11.5, 0.5) =
    // 0.5.
    val direct = abs(current - target) % size
    return min(direct, size - direct)
  }
}
