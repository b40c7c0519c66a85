/*
 * Routes every touch on this SurfaceView through two detectors and forwards what they recognize to
 * one optional listener. A ScaleGestureDetector handles pinches and a GestureDetector handles taps
 * and drags. A listener of null simply silences all three callbacks.
 */
package uts.SurfaceView.android.hybrid

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceView

/**
 * Preview surface of the live pusher: turns a pinch into onScaleChanged (with the running scale),
 * a one-finger drag into onDragChanged and a tap into onClickChanged.
 */
open class alivcSurfaceView(context: Context) : SurfaceView(context) {

	interface OnZoomStateChangedListener {
		fun onScaleChanged(scaleFactor: Float, currentScale: Float)
		fun onDragChanged(deltaX: Float, deltaY: Float)
		fun onClickChanged(lastX: Float, lastY: Float)
	}

	private var zoomListener: OnZoomStateChangedListener? = null
	/**
	 * This is the product of every pinch step's factor since the view was built, and it is never
	 * reset. For example, a pinch from 1.0 by 2.0 and then by 1.5 leaves 3.0.
	 */
	private var currentScale = 1f

	private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
		override fun onScale(detector: ScaleGestureDetector): Boolean {
			currentScale *= detector.scaleFactor
			zoomListener?.onScaleChanged(detector.scaleFactor, currentScale)
			return true
		}
	})

	private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
		// Returning true on down lets GestureDetector go on to report the scroll and tap of the
		// same gesture.
		override fun onDown(e: MotionEvent) = true

		override fun onSingleTapUp(e: MotionEvent): Boolean {
			zoomListener?.onClickChanged(e.x, e.y)
			return true
		}

		override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
			// Drags are skipped while a pinch runs or with more than one finger. The signs are
			// flipped because distance is the previous position minus the current one, so a 10 px
			// drag to the right reports deltaX 10.
			if (!scaleDetector.isInProgress && e2.pointerCount == 1) zoomListener?.onDragChanged(-distanceX, -distanceY)
			return true
		}
	})

	fun setOnZoomStateChangedListener(listener: OnZoomStateChangedListener?) {
		zoomListener = listener
	}

	/**
	 * The scale detector sees each event first, so isInProgress is current when onScroll checks
	 * it. Returning true keeps the rest of the gesture coming to this view.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		scaleDetector.onTouchEvent(event)
		gestureDetector.onTouchEvent(event)
		return true
	}
}
