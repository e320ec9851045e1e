/*
 * Draws detected barcode and document outlines on the camera preview overlay. Each draw call maps
 * four corner points into overlay coordinates (a plain offset for barcodes, a quarter-turn swap
 * for documents), then builds a closed path from them. It styles fill and stroke paints from the
 * theme settings, adds the shape to the callback's box, and posts a refresh to the main thread.
 * The shared cropRect sets the crop offset and the path's reference size; it is set by setCropRect
 * or defaulted on the first draw.
 */
package com.tortavik.lens.extrahelpers

import android.content.Context
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.shapes.PathShape
import android.os.Handler
import android.os.Looper
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.DisplayHelper2
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.opencv.DetectorMode
import org.opencv.core.Point as DocumentPoint

/**
 * Object responsible for drawing document and barcode detection boxes on the camera preview overlay.
 */
object BoxOverlayDrawer {
  /**
   * Shared by every draw call. When null, the first crop function to run fills it from that
   * image's size, and it then stays until setCropRect replaces it.
   */
  private var cropRect: Rect? = null
  /**
   * Expects exactly four points, in the order top-left, top-right, bottom-right, bottom-left, and
   * joins them into a closed quadrilateral.
   */
  private fun buildPathShape(fs: Array<PointF>, context: Context): PathShape {
    val path = Path()
    path.moveTo(fs[0].x, fs[0].y)
    path.lineTo(fs[1].x, fs[1].y)
    path.lineTo(fs[2].x, fs[2].y)
    path.lineTo(fs[3].x, fs[3].y)
    path.close()
    val screenHeight = DisplayHelper2.getScreenHeight(context)
    val screenWidth = DisplayHelper2.getScreenWidth(context)
    val maxSideLength = screenWidth.coerceAtLeast(screenHeight)
    val minSideLength = screenWidth.coerceAtMost(screenHeight)
    // Ratio of the long screen side to the short side, so it does not depend on orientation; a
    // 1080x1920 screen gives about 1.78.
    val ratio = maxSideLength.toDouble()/minSideLength
    // Shift the box vertically on screens close to square
    if (ratio <= 1.2) {
      val matrix = Matrix()

      val finalScreenHeight = screenWidth*1.3333333
      // Example: on a 1080x1200 screen the ratio is about 1.111, the target height is 1440, and
      // (1440 - 1200) * (1.111 - 1.333) gives about -53.3.
      val pixelsToCut = (finalScreenHeight - screenHeight)*(ratio - 1.3333333)
      // Half the cut, less 5, so the 1080x1200 example moves the path up by about 31.7 pixels.
      val detectionTranslate = pixelsToCut.toFloat()/2 - 5
      matrix.setTranslate(0f, detectionTranslate)
      path.transform(matrix)
    }

    // PathShape scales the path from this reference size to the bounds it is drawn in. Width comes
    // from the crop height and height from the crop width; both are 0 if cropRect is null. Both
    // callers run a crop function first, which fills a null cropRect.
    return PathShape(path, (cropRect?.height()?.toFloat() ?: 0f), (cropRect?.width()?.toFloat() ?: 0f))
  }

  /**
   * Applies a corner path effect for credit card document detection to produce rounded corners on the overlay box.
   * Only applied when the detector mode is [DetectorMode.CardDetectorMode] and the first configured
   * document type is credit_card.
   *
   * @param detectorMode The active detector mode, if any.
   * @param paint Fill paint to apply the effect to.
   * @param paintStroke Stroke paint to apply the effect to.
   */
  private fun applyCreditCardEffect(detectorMode: DetectorMode?, paint: Paint, paintStroke: Paint) {
    if (detectorMode == DetectorMode.CardDetectorMode && !TortavikLensHelper.settings.documentTypes.isNullOrEmpty()) {
      val settingsDocumentTypeValue = TortavikLensHelper.settings.documentTypes?.first()?.value
      val creditCardValue = "credit_card"

      if (settingsDocumentTypeValue == creditCardValue) {
        val cornerPathEffect = CornerPathEffect(20f) // Change the radius to control the smoothness

        paint.pathEffect = cornerPathEffect
        paintStroke.pathEffect = cornerPathEffect
      }
    }
  }

  /**
   * Posts an action to the main thread handler.
   *
   * @param action Runnable to execute on the main thread.
   */
  private fun postOnMainThread(action: Runnable){
    // Creates a new main-looper Handler on each call, so the refresh runs on the UI thread
    // whichever thread detected the box.
    Handler(Looper.getMainLooper()).post(action)
  }

  /**
   * Keeps the y values and shifts each x by the crop rectangle's top. The default rectangle has
   * top 0, so the points pass through unchanged.
   */
  private fun cropPoints(points: Array<Point>, imageWidth: Int, imageHeight: Int): Array<PointF> {
    if (cropRect == null){
      cropRect = Rect(0, 0, imageWidth, imageHeight)
    }
    var topLeftX = points[0].x.toFloat()
    var topRightX = points[1].x.toFloat()
    var bottomRightX = points[2].x.toFloat()
    var bottomLeftX = points[3].x.toFloat()
    val topLeftY = points[0].y.toFloat()
    val topRightY = points[1].y.toFloat()
    val bottomRightY = points[2].y.toFloat()
    val bottomLeftY = points[3].y.toFloat()

    cropRect?.let {
      topLeftX -= it.top
      topRightX -= it.top
      bottomRightX -= it.top
      bottomLeftX -= it.top
    }

    return arrayOf(
      PointF(topLeftX, topLeftY),
      PointF(topRightX, topRightY),
      PointF(bottomRightX, bottomRightY),
      PointF(bottomLeftX, bottomLeftY)
    )
  }

  /**
   * Turns the image a quarter turn. The new x is the image height minus the point's y, and the new
   * y is the point's x; a null point reads as 0.
   */
  private fun cropDocumentPoints(points: Array<DocumentPoint?>, imageWidth: Int, imageHeight: Int): Array<PointF> {
    val imageWidthFloat = imageHeight.toFloat()
    if (cropRect == null){
      // The default is sized height by width, not as in cropPoints, so whichever crop function
      // runs first decides the default.
      cropRect = Rect(0, 0, imageHeight, imageWidth)
    }
    // Example: with imageHeight 1920 and a top-left point at (100, 300), x becomes 1620 and y
    // becomes 100, before the crop offset.
    var topLeftX = imageWidthFloat.minus(points[0]?.y?.toFloat() ?: 0f)
    var topRightX = imageWidthFloat.minus(points[1]?.y?.toFloat() ?: 0f)
    var bottomRightX = imageWidthFloat.minus(points[2]?.y?.toFloat() ?: 0f)
    var bottomLeftX = imageWidthFloat.minus(points[3]?.y?.toFloat() ?: 0f)
    val topLeftY = points[0]?.x?.toFloat() ?: 0f
    val topRightY = points[1]?.x?.toFloat() ?: 0f
    val bottomRightY = points[2]?.x?.toFloat() ?: 0f
    val bottomLeftY = points[3]?.x?.toFloat() ?: 0f

    cropRect?.let {
      topLeftX -= it.top
      topRightX -= it.top
      bottomRightX -= it.top
      bottomLeftX -= it.top
    }

    return arrayOf(
      PointF(topLeftX, topLeftY),
      PointF(topRightX, topRightY),
      PointF(bottomRightX, bottomRightY),
      PointF(bottomLeftX, bottomLeftY)
    )
  }

  /**
   * The stroke is 5 pixels wide in the stroke colour when a stroke colour is configured. Otherwise
   * it is 1 pixel wide in the fill colour. A null theme colour leaves the paint's default colour.
   */
  fun drawBarcodeBox(points: Array<Point>, imageProcessorListener: CaptureCallback, imageWidth: Int, imageHeight: Int) {
    val pathShape = buildPathShape(cropPoints(points, imageWidth, imageHeight), imageProcessorListener.context)
    val paintCenter = Paint()
    val paintStroke = Paint()

    if (TortavikLensHelper.settings.docDetectStrokeUIColor != null){
      paintStroke.strokeWidth = 5f
      val strokeUIColor = ThemeColorHelper.getDocDetectStrokeUIColor(imageProcessorListener.context)
      if (strokeUIColor != null) {
        paintStroke.color = strokeUIColor
      }
    } else {
      paintStroke.strokeWidth = 1f
      val fillUIColor = ThemeColorHelper.getDocDetectFillUIColor(imageProcessorListener.context)
      if (fillUIColor != null) {
        paintStroke.color = fillUIColor
      }
    }

    val fillUIColor = ThemeColorHelper.getDocDetectFillUIColor(imageProcessorListener.context)
    if (fillUIColor != null) {
      paintCenter.color = fillUIColor
    }

    imageProcessorListener.box.addShape(pathShape, paintCenter, paintStroke)

    postOnMainThread {
      imageProcessorListener.onRefreshBoxView()
    }
  }

  /**
   * Applies the credit-card rounding before the colours are set, so both paints share the same
   * corner effect. Colours and stroke width follow the same rules as drawBarcodeBox.
   */
  fun drawDocumentBox(points: Array<DocumentPoint?>, imageWidth: Int, imageHeight: Int,
                      imageProcessorListener: CaptureCallback, detectorMode: DetectorMode?) {
    val pathShape = buildPathShape(cropDocumentPoints(points, imageWidth, imageHeight), imageProcessorListener.context)
    val paintCenter = Paint()
    val paintStroke = Paint()

    applyCreditCardEffect(detectorMode, paintCenter, paintStroke)

    if (TortavikLensHelper.settings.docDetectStrokeUIColor != null){
      paintStroke.strokeWidth = 5f
      val strokeUIColor = ThemeColorHelper.getDocDetectStrokeUIColor(imageProcessorListener.context)
      if (strokeUIColor != null) {
        paintStroke.color = strokeUIColor
      }
    } else {
      paintStroke.strokeWidth = 1f
      val fillUIColor = ThemeColorHelper.getDocDetectFillUIColor(imageProcessorListener.context)
      if (fillUIColor != null) {
        paintStroke.color = fillUIColor
      }
    }

    val fillUIColor = ThemeColorHelper.getDocDetectFillUIColor(imageProcessorListener.context)
    if (fillUIColor != null) {
      paintCenter.color = fillUIColor
    }

    imageProcessorListener.box.addShape(pathShape, paintCenter, paintStroke)

    postOnMainThread {
      imageProcessorListener.onRefreshBoxView()
    }
  }

  /**
   * Passing null makes the next draw rebuild the rectangle from that frame's image size.
   */
  fun setCropRect(cropRect: Rect?) {
    BoxOverlayDrawer.cropRect = cropRect
  }
}
