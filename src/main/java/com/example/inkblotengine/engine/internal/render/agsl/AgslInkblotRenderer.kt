/*
 * Draws an animated inkblot on API 33+ by feeding two 1024x1024 grayscale signed-distance bitmaps
 * into an AGSL runtime shader. The shader blends the two shapes by eased progress, warps sampling
 * with fractal noise, and colors the interior, contour and outer glow from a palette. Render loads
 * both bitmaps asynchronously, rethrows load failures that match the current request, and falls
 * back to whichever loaded bitmap fits. It then binds the bitmaps as shader inputs through
 * rememberAgslInputs and sets every uniform on each draw before filling the canvas. One
 * RuntimeShader is shared by input binding and uniform updates.
 */
package com.example.inkblotengine.engine.internal.render.agsl

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.InkblotBackend
import com.example.inkblotengine.engine.internal.render.InkblotRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android API 33+ AGSL renderer that morphs between two shape SDF bitmaps.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class AgslInkblotRenderer(
    private val loadBitmap: suspend (InkblotShapeLibrary, Int) -> Bitmap =
        defaultAgslBitmapLoader,
) : InkblotRenderer {
    override val backend: InkblotBackend = InkblotBackend.Agsl

    @Composable
    override fun Render(
        state: InkblotRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        config: InkblotRenderConfig,
    ) {
        // Remembered without keys, so the AGSL source is compiled once per composition instance.
        // The RuntimeShader constructor reports compile errors as IllegalArgumentException, which
        // is rethrown below as IllegalStateException.
        val shader = remember {
            try {
                // The shader fits a centered square of side min(width, height) into the canvas and
                // returns transparent outside it. The four 16-bit seed parts are normalized to
                // 0..1 and mixed into offsets in [-6, 6). Each fbm sums weights 0.5+0.3+0.2, so it
                // stays within 0..1, and the warps are centered by subtracting 0.5. At most this
                // shifts the sampling uv by (0.05+0.02)*0.5 = 0.035 times distortionStrength.
                RuntimeShader(
                    """
                    uniform shader shapeA;
                    uniform shader shapeB;
                    uniform float2 resolution;
                    uniform float textureSize;
                    uniform float easedProgress;
                    uniform float distortionStrength;
                    uniform float glowIntensity;
                    uniform float visualIntensity;
                    uniform float2 distortionPhase;
                    uniform float2 palettePhase;
                    uniform float4 seedParts;

                    layout(color) uniform half4 interiorColor;
                    layout(color) uniform half4 deepPurpleColor;
                    layout(color) uniform half4 violetColor;
                    layout(color) uniform half4 hotVioletColor;
                    layout(color) uniform half4 electricBlueColor;
                    layout(color) uniform half4 cyanColor;

                    float hash21(float2 point) {
                        point = fract(point * float2(123.34, 456.21));
                        point += dot(point, point + 45.32);
                        return fract(point.x * point.y);
                    }

                    float noise21(float2 point) {
                        float2 cell = floor(point);
                        float2 local = fract(point);
                        float2 smoothLocal = local * local * (3.0 - 2.0 * local);
                        float bottom = mix(
                            hash21(cell),
                            hash21(cell + float2(1.0, 0.0)),
                            smoothLocal.x
                        );
                        float top = mix(
                            hash21(cell + float2(0.0, 1.0)),
                            hash21(cell + float2(1.0, 1.0)),
                            smoothLocal.x
                        );
                        return mix(bottom, top, smoothLocal.y);
                    }

                    float fbm(float2 point) {
                        float value = noise21(point) * 0.5;
                        point = point * 2.03 + float2(17.1, 9.2);
                        value += noise21(point) * 0.3;
                        point = point * 2.07 + float2(8.3, 15.7);
                        value += noise21(point) * 0.2;
                        return value;
                    }

                    half4 main(float2 fragCoord) {
                        float side = min(resolution.x, resolution.y);
                        float2 origin = (resolution - float2(side)) * 0.5;
                        float2 uv = (fragCoord - origin) / side;
                        if (uv.x < 0.0 || uv.y < 0.0 || uv.x >= 1.0 || uv.y >= 1.0) {
                            return half4(0.0);
                        }
                        float2 centered = uv * 2.0 - 1.0;
                        float4 normalizedSeed = seedParts * (1.0 / 65535.0);
                        float2 seedMix = float2(
                            dot(normalizedSeed, float4(0.1031, 0.11369, 0.13787, 0.17331)),
                            dot(normalizedSeed, float4(0.26917, 0.31703, 0.36731, 0.41957))
                        );
                        float2 seedOffset =
                            (fract(seedMix * float2(5.3983, 5.4427)) - 0.5) * 12.0;

                        // These uniforms are already periodic (cos(phase), sin(phase)) vectors.
                        float2 distortionLoop = distortionPhase;
                        float2 paletteLoop = palettePhase;

                        float2 largeWarp = float2(
                            fbm(
                                centered * 1.15 + float2(seedOffset.x, 0.0) +
                                distortionLoop * float2(0.19, 0.13)
                            ),
                            fbm(
                                centered.yx * 1.15 + float2(0.0, seedOffset.y) +
                                float2(-distortionLoop.y, distortionLoop.x) * 0.17
                            )
                        ) - 0.5;
                        float2 mediumWarp = float2(
                            fbm(
                                centered * 2.4 + float2(seedOffset.x * 0.7, seedOffset.y * 1.3) +
                                float2(-distortionLoop.y, distortionLoop.x) * 0.23
                            ),
                            fbm(
                                centered.yx * 2.4 + float2(seedOffset.y * 1.1, -seedOffset.x * 0.5) +
                                distortionLoop * float2(0.21, -0.18)
                            )
                        ) - 0.5;
                        float2 warp =
                            (largeWarp * 0.050 + mediumWarp * 0.020) * distortionStrength;
                        float2 sampleUv = clamp(uv + warp, 0.0, 1.0);
                        float2 sampleCoordinate = sampleUv * textureSize;

                        // Blend the raw grayscale SDF values before converting to signed distance.
                        float grayscaleA = shapeA.eval(sampleCoordinate).r;
                        float grayscaleB = shapeB.eval(sampleCoordinate).r;
                        float morphedGrayscale = mix(grayscaleA, grayscaleB, easedProgress);
                        float signedDistance = (morphedGrayscale * 255.0 - 128.0) / 96.0;

                        float fineNoise = fbm(
                            centered * 7.0 + float2(seedOffset.x * 0.3, -seedOffset.y * 0.2) +
                            distortionLoop * 0.31 + paletteLoop * 0.17
                        );
                        signedDistance +=
                            (fineNoise - 0.5) * 0.045 * distortionStrength;

                        float inside = 1.0 - smoothstep(-0.018, 0.018, signedDistance);
                        float contour = exp(-abs(signedDistance) * 22.0);
                        float outsideGlow =
                            step(0.0, signedDistance) * exp(-max(signedDistance, 0.0) * 6.0);
                        float colorVariation = fbm(
                            centered * 3.2 + paletteLoop * 0.13 +
                            float2(seedOffset.y * 0.4, seedOffset.x * 0.2)
                        );

                        float3 interior = float3(interiorColor.rgb);
                        float3 deepPurple = float3(deepPurpleColor.rgb);
                        float3 violet = float3(violetColor.rgb);
                        float3 hotViolet = float3(hotVioletColor.rgb);
                        float3 electricBlue = float3(electricBlueColor.rgb);
                        float3 cyan = float3(cyanColor.rgb);

                        float depth = clamp(-signedDistance, 0.0, 1.0);
                        float3 bodyColor = mix(deepPurple, interior, depth);
                        float3 violetBlue = mix(violet, electricBlue, colorVariation);
                        float3 energized = mix(
                            violetBlue,
                            hotViolet,
                            (1.0 - colorVariation) * 0.35
                        );
                        float3 edgeColor = mix(
                            energized,
                            cyan,
                            colorVariation * colorVariation * 0.7
                        );
                        float edgeMix = clamp(
                            contour * (0.75 + glowIntensity * 0.2),
                            0.0,
                            1.0
                        );
                        float3 color = mix(bodyColor, edgeColor, edgeMix);
                        color += edgeColor * outsideGlow * glowIntensity * 0.18;
                        color = clamp(color * visualIntensity, 0.0, 1.0);

                        float alpha = clamp(
                            inside + contour * glowIntensity * 0.32 +
                            outsideGlow * glowIntensity * 0.24,
                            0.0,
                            1.0
                        );
                        return half4(half3(color * alpha), half(alpha));
                    }
                    """.trimIndent(),
                )
            } catch (throwable: IllegalArgumentException) {
                // Keeps the compiler's message as the cause so a bad shader fails with a clear
                // engine-level error.
                throw IllegalStateException("Failed to compile InkblotEngine AGSL source", throwable)
            }
        }
        // Keyed to the shader, which never changes, so one brush serves every frame.
        val brush = remember(shader) { ShaderBrush(shader) }
        // Each load runs in its own produceState keyed by library and index. The value may still
        // hold a result for an earlier key, which is why the state carries both.
        val currentLoad = loadAgslBitmap(
            shapeLibrary = shapeLibrary,
            index = state.currentShapeIndex,
            loadBitmap = loadBitmap,
        )
        val nextLoad = loadAgslBitmap(
            shapeLibrary = shapeLibrary,
            index = state.nextShapeIndex,
            loadBitmap = loadBitmap,
        )

        // Only failures that belong to the library and index requested now are thrown. A Failed
        // value left over from an earlier key is ignored while its replacement loads.
        currentLoad.failureFor(shapeLibrary, state.currentShapeIndex)?.let { throw it }
        nextLoad.failureFor(shapeLibrary, state.nextShapeIndex)?.let { throw it }

        // produceState keeps its previous value while reloading for new keys. When the shapes
        // advance, nextLoad may still hold the bitmap for the old next index, which is now the
        // current index. bitmapFor accepts it only if its index equals currentShapeIndex, so the
        // new current shape can be drawn before currentLoad finishes.
        val currentBitmap = bitmapFor(
            load = currentLoad,
            shapeLibrary = shapeLibrary,
            requestedIndex = state.currentShapeIndex,
        ) ?: bitmapFor(
            load = nextLoad,
            shapeLibrary = shapeLibrary,
            requestedIndex = state.currentShapeIndex,
        )
        // Same fallback in the other direction: currentLoad can supply the next shape only when
        // its index already equals nextShapeIndex.
        val nextBitmap = bitmapFor(
            load = nextLoad,
            shapeLibrary = shapeLibrary,
            requestedIndex = state.nextShapeIndex,
        ) ?: bitmapFor(
            load = currentLoad,
            shapeLibrary = shapeLibrary,
            requestedIndex = state.nextShapeIndex,
        )
        // No inputs and no drawing until a bitmap for the current shape exists. If the next bitmap
        // is missing, the current one is bound to both slots, so the morph shows only the current
        // shape at any progress. The reported next index is then the current index.
        val inputs = currentBitmap?.let { sourceA ->
            rememberAgslInputs(
                runtimeShader = shader,
                currentBitmap = sourceA,
                nextBitmap = nextBitmap ?: sourceA,
                currentIndex = state.currentShapeIndex,
                nextIndex = nextBitmap?.let { state.nextShapeIndex } ?: state.currentShapeIndex,
            )
        }

        Canvas(modifier = modifier) {
            // An empty or non-finite canvas would leave the shader's square fit undefined, so the
            // frame is left blank.
            if (inputs == null ||
                size.width <= 0f ||
                size.height <= 0f ||
                !size.width.isFinite() ||
                !size.height.isFinite()
            ) {
                return@Canvas
            }
            try {
                // The shader derives the centered square from this, e.g. 1080x1920 gives side 1080
                // with a 420-pixel vertical offset.
                shader.setFloatUniform("resolution", size.width, size.height)
                // Converts the warped uv in 0..1 into pixel coordinates of the 1024-pixel input
                // bitmaps.
                shader.setFloatUniform("textureSize", SOURCE_SIZE.toFloat())
                shader.setFloatUniform("easedProgress", state.easedProgress)
                shader.setFloatUniform("distortionStrength", config.distortionStrength)
                shader.setFloatUniform("glowIntensity", config.glowIntensity)
                shader.setFloatUniform("visualIntensity", config.visualIntensity)
                // Phases are passed as (cos, sin) unit vectors, so the noise animation repeats
                // seamlessly each time a phase grows by 2π.
                shader.setFloatUniform(
                    "distortionPhase",
                    cos(state.distortionPhase),
                    sin(state.distortionPhase),
                )
                shader.setFloatUniform(
                    "palettePhase",
                    cos(state.palettePhase),
                    sin(state.palettePhase),
                )
                // The Long seed is split into four 16-bit parts because each value up to 65535 is
                // exact as a float, unlike the full Long. For example, seed 0x0001000200030004
                // gives parts 4, 3, 2, 1. ushr is a logical shift, so a negative seed still yields
                // a top part in 0..65535.
                shader.setFloatUniform(
                    "seedParts",
                    (state.seed and SEED_PART_MASK).toFloat(),
                    ((state.seed ushr SEED_PART_BITS) and SEED_PART_MASK).toFloat(),
                    ((state.seed ushr 2 * SEED_PART_BITS) and SEED_PART_MASK).toFloat(),
                    ((state.seed ushr 3 * SEED_PART_BITS) and SEED_PART_MASK).toFloat(),
                )
                // Each palette color goes to a layout(color) uniform as an ARGB int. The shader
                // mixes these into body, edge and glow colors.
                shader.setColorUniform("interiorColor", config.palette.interior.toArgb())
                shader.setColorUniform("deepPurpleColor", config.palette.deepPurple.toArgb())
                shader.setColorUniform("violetColor", config.palette.violet.toArgb())
                shader.setColorUniform("hotVioletColor", config.palette.hotViolet.toArgb())
                shader.setColorUniform("electricBlueColor", config.palette.electricBlue.toArgb())
                shader.setColorUniform("cyanColor", config.palette.cyanHighlight.toArgb())
            } catch (throwable: IllegalArgumentException) {
                // Includes both shape indices so a uniform name or type mismatch can be traced to
                // the frame that failed.
                throw IllegalStateException(
                    "Failed to update InkblotEngine AGSL uniforms for shapes " +
                        "${state.currentShapeIndex} -> ${state.nextShapeIndex}",
                    throwable,
                )
            }
            // The rect covers the whole canvas. The shader itself returns transparent pixels
            // outside the centered square, and its output is premultiplied by alpha.
            drawRect(brush = brush)
        }
    }
}

/**
 * Width in bits of each seed part sent to the shader's float4 seedParts.
 */
private const val SEED_PART_BITS = 16

private const val SEED_PART_MASK = 0xffffL

/**
 * Every shape bitmap must be exactly this size. createInputShader checks it, and the shader scales
 * uv by it.
 */
private const val SOURCE_SIZE = 1024

/**
 * Runs shapeLibrary.bitmap on Dispatchers.Default, keeping bitmap preparation off the main thread.
 */
internal val defaultAgslBitmapLoader: suspend (InkblotShapeLibrary, Int) -> Bitmap = { shapeLibrary, index ->
    withContext(Dispatchers.Default) {
        shapeLibrary.bitmap(index)
    }
}

@Composable
internal fun rememberAgslInputs(
    runtimeShader: RuntimeShader,
    currentBitmap: Bitmap,
    nextBitmap: Bitmap,
    currentIndex: Int,
    nextIndex: Int,
): AgslBoundInputs {
    // Keyed by bitmap identity, so a new BitmapShader is built only when the bitmap object
    // changes. The index is used only in error messages.
    val currentInputShader = remember(currentBitmap) {
        currentBitmap.createInputShader(currentIndex)
    }
    val nextInputShader = remember(nextBitmap) {
        nextBitmap.createInputShader(nextIndex)
    }

    // Binding happens inside remember, so setInputBuffer runs only when the shader or either input
    // shader changes, not on every recomposition. The returned AgslBoundInputs is non-null, which
    // Render uses as the signal that drawing may proceed.
    return remember(runtimeShader, currentInputShader, nextInputShader) {
        try {
            runtimeShader.setInputBuffer("shapeA", currentInputShader)
            runtimeShader.setInputBuffer("shapeB", nextInputShader)
        } catch (e: IllegalArgumentException) {
            throw IllegalStateException(
                "Failed to bind inkblot AGSL SDF input buffers for shapes $currentIndex -> $nextIndex",
                e,
            )
        }

        AgslBoundInputs(
            currentInputShader,
            nextInputShader,
        )
    }
}

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal fun createAgslInkblotRenderer(): InkblotRenderer = AgslInkblotRenderer()

@Composable
internal fun loadAgslBitmap(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadBitmap: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): AgslBitmapLoadState {
    // Starts as Loading. A new library or index restarts the producer, but the previous value
    // stays visible until the new result is assigned.
    return produceState<AgslBitmapLoadState>(
        initialValue = AgslBitmapLoadState.Loading,
        shapeLibrary,
        index,
    ) {
        value = try {
            AgslBitmapLoadState.Ready(shapeLibrary, index, loadBitmap(shapeLibrary, index))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            // Other errors are stored rather than thrown inside the coroutine. Render rethrows
            // them during composition, but only while they still match the requested library and
            // index.
            AgslBitmapLoadState.Failed(
                shapeLibrary,
                index,
                IllegalStateException("Unable to prepare AGSL bitmap at index $index", cause),
            )
        }
    }.value
}

internal fun bitmapFor(
    load: AgslBitmapLoadState,
    shapeLibrary: InkblotShapeLibrary,
    requestedIndex: Int,
): Bitmap? {
    if (load !is AgslBitmapLoadState.Ready) return null
    // Reference identity on the library plus an index match rejects stale Ready values left from
    // earlier keys.
    if (load.shapeLibrary !== shapeLibrary || load.index != requestedIndex) return null
    return load.bitmap
}

internal fun AgslBitmapLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): IllegalStateException? {
    if (this !is AgslBitmapLoadState.Failed) return null
    // Same identity and index check as bitmapFor, so only a failure for the current request is
    // reported.
    if (this.shapeLibrary !== shapeLibrary || this.index != index) return null
    return error
}

private fun Bitmap.createInputShader(index: Int): BitmapShader {
    return try {
        // A wrong size makes check throw IllegalStateException. As a RuntimeException it is caught
        // below, so it ends up as the cause of the wrapping exception.
        check(width == SOURCE_SIZE && height == SOURCE_SIZE) {
            "AGSL shape at index $index must be ${SOURCE_SIZE}x${SOURCE_SIZE}, but was ${width}x${height}"
        }

        // CLAMP repeats border pixels when the clamped uv of 1.0 maps to coordinate 1024, just
        // past the last texel. Linear filtering interpolates distance values between texels, which
        // keeps the contour smooth when upscaled.
        BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setFilterMode(BitmapShader.FILTER_MODE_LINEAR)
        }
    } catch (e: RuntimeException) {
        throw IllegalStateException(
            "Failed to create inkblot AGSL input shader for shape $index",
            e,
        )
    }
}
