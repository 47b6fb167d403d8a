/*
 * Draws a morphing inkblot as an AGSL runtime shader that blends two grayscale distance-field
 * textures, shapeA and shapeB. Each fragment is mapped into a centered square; everything outside
 * that square is transparent. Inside it, the sample point is warped by layered noise that the seed
 * and the periodic phase vectors offset. The two red channels are blended by easedProgress and
 * read as a signed distance. That distance is roughened by fine noise and shaded into a body, an
 * edge contour and an outer glow. The result is returned as premultiplied color.
 */
package com.example.inkblotengine.engine.internal.render.agsl

/**
 * For a 400x300 resolution, side is 300 and origin is (50, 0), so the fragment (50, 0) maps to uv
 * (0, 0). fbm weights sum to 1.0, so each warp term lies in [-0.5, 0.5], and the total warp is at
 * most 0.035 * distortionStrength in uv. A gray value of 128/255 is the contour at distance 0. A
 * gray of 0 gives -1.33, which is inside, and a gray of 1 gives about 1.32, which is outside. The
 * outer glow only applies where the distance is at least 0. Color is multiplied by alpha before it
 * is returned.
 */
internal const val InkblotAgslSource = """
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
    """
