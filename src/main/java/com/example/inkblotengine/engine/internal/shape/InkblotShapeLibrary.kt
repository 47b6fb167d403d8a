/*
 * Loads the inkblot distance-field drawables and keeps two caches: a few full-size decoded bitmaps
 * and one downsampled byte field per shape. canvasSdf builds its field on first request by going
 * through bitmap, shrinking the image from 1024 to 256 pixels and keeping the red channel as
 * bytes; the field is then held until dispose. Every cache access takes one lock. createCanvasSdf
 * re-enters that lock through bitmap, which works because JVM monitors are reentrant. After
 * dispose, both accessors throw IllegalStateException.
 */
package com.example.inkblotengine.engine.internal.shape

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.LruCache
import com.dalvano.app.R

internal class InkblotShapeLibrary(
    private val resources: Resources,
) {
    /**
     * Valid shape indices run from 0 until shapeCount.
     */
    val shapeCount: Int
        get() = SHAPE_RESOURCE_IDS.size

    private val cacheLock = Any()
    /**
     * This LruCache counts entries, so it keeps at most 4 bitmaps. Evicted bitmaps are dropped,
     * not recycled.
     */
    private val bitmapCache = LruCache<Int, Bitmap>(BITMAP_CACHE_SIZE)
    /**
     * One slot per shape, never evicted individually; null means the field has not been built yet.
     */
    private val canvasSdfCache = arrayOfNulls<ByteArray>(SHAPE_RESOURCE_IDS.size)
    private var isDisposed = false

    fun resourceId(index: Int): Int {
        require(index in SHAPE_RESOURCE_IDS.indices) {
            "Inkblot shape index $index is outside 0..${SHAPE_RESOURCE_IDS.lastIndex}"
        }
        return SHAPE_RESOURCE_IDS[index]
    }

    /**
     * A miss decodes while holding the lock, so concurrent callers wait. An out-of-range index
     * fails inside decodeBitmap through resourceId.
     */
    fun bitmap(index: Int): Bitmap = synchronized(cacheLock) {
        checkNotDisposed()
        bitmapCache.get(index) ?: decodeBitmap(index).also { decoded ->
            bitmapCache.put(index, decoded)
        }
    }

    fun canvasSdf(index: Int): ByteArray = synchronized(cacheLock) {
        checkNotDisposed()
        // Validates the index before touching the cache array.
        resourceId(index)
        canvasSdfCache[index] ?: createCanvasSdf(index).also { sdf ->
            canvasSdfCache[index] = sdf
        }
    }

    fun dispose() {
        synchronized(cacheLock) {
            // Repeat calls return without doing anything.
            if (isDisposed) return
            isDisposed = true
            bitmapCache.evictAll()
            canvasSdfCache.fill(null)
        }
    }

    private fun checkNotDisposed() {
        check(!isDisposed) { "InkblotShapeLibrary has been disposed" }
    }

    private fun decodeBitmap(index: Int): Bitmap {
        val resourceId = resourceId(index)
        // inScaled = false stops density scaling from resizing the drawable, so the size check
        // sees the stored pixels.
        val options = BitmapFactory.Options().apply {
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeResource(resources, resourceId, options)
            ?: throw IllegalStateException(
                "Unable to decode inkblot shape at index $index (resource $resourceId)",
            )

        // Any other dimensions raise IllegalStateException.
        check(bitmap.width == SOURCE_SIZE && bitmap.height == SOURCE_SIZE) {
            "Inkblot shape at index $index must be ${SOURCE_SIZE}x$SOURCE_SIZE, " +
                "but was ${bitmap.width}x${bitmap.height}"
        }

        return bitmap
    }

    private fun createCanvasSdf(index: Int): ByteArray {
        val highResolution = bitmap(index)
        // CANVAS_SIZE matches CanvasSdfProcessor's default size, whose render requires exactly
        // size*size bytes. Filtering smooths the 4:1 reduction.
        val downsampled = Bitmap.createScaledBitmap(highResolution, CANVAS_SIZE, CANVAS_SIZE, true)
        return try {
            val pixels = IntArray(CANVAS_SIZE * CANVAS_SIZE)
            // Color.red yields 0..255, and toByte stores 128..255 as negative bytes, which the
            // processor's unsigned() reads back.
            downsampled.getPixels(pixels, 0, CANVAS_SIZE, 0, 0, CANVAS_SIZE, CANVAS_SIZE)
            // The distance value is stored in the red channel.
            ByteArray(pixels.size) { pixelIndex ->
                Color.red(pixels[pixelIndex]).toByte()
            }
        } finally {
            // Only the scaled copy is recycled; the source bitmap stays in bitmapCache.
            downsampled.recycle()
        }
    }

    private companion object {
        const val SOURCE_SIZE: Int = 1024
        const val CANVAS_SIZE: Int = 256
        const val BITMAP_CACHE_SIZE: Int = 4

        /**
         * The order of this array defines the shape index used by every public method.
         */
        val SHAPE_RESOURCE_IDS: IntArray = intArrayOf(
            R.drawable.inkblot_sdf_01,
            R.drawable.inkblot_sdf_02,
            R.drawable.inkblot_sdf_03,
            R.drawable.inkblot_sdf_04,
            R.drawable.inkblot_sdf_05,
            R.drawable.inkblot_sdf_06,
            R.drawable.inkblot_sdf_07,
            R.drawable.inkblot_sdf_08,
            R.drawable.inkblot_sdf_09,
            R.drawable.inkblot_sdf_10,
            R.drawable.inkblot_sdf_11,
            R.drawable.inkblot_sdf_12,
            R.drawable.inkblot_sdf_13,
            R.drawable.inkblot_sdf_14,
            R.drawable.inkblot_sdf_15,
            R.drawable.inkblot_sdf_16,
            R.drawable.inkblot_sdf_17,
            R.drawable.inkblot_sdf_18,
            R.drawable.inkblot_sdf_19,
            R.drawable.inkblot_sdf_20,
            R.drawable.inkblot_sdf_21,
            R.drawable.inkblot_sdf_22,
            R.drawable.inkblot_sdf_23,
            R.drawable.inkblot_sdf_24,
            R.drawable.inkblot_sdf_25,
            R.drawable.inkblot_sdf_26,
            R.drawable.inkblot_sdf_27,
            R.drawable.inkblot_sdf_28,
            R.drawable.inkblot_sdf_29,
            R.drawable.inkblot_sdf_30,
        )
    }
}
