/*
 * Shows a splash animation inside an AndroidView and reports completion from a separate fixed 4000
 * ms timer. On API 28 and later it decodes an animated image with ImageDecoder into an ImageView,
 * plays it once, and after 4000 ms swaps in a static last-frame image. If that path is not taken
 * or throws, a WebView loads inline HTML that shows the same asset images instead. The completion
 * callback does not depend on either view: it fires on the timer whether or not anything rendered.
 */
package com.velbelix.veltario.shared.ui.components

import android.graphics.Color
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * The factory builds the view tree once, and there is no update block, so later recompositions
 * never change the views; only the modifier is forwarded.
 */
@Composable
fun SplashVideoPlayer(
    modifier: Modifier = Modifier,
    onVideoEnded: () -> Unit
) {
    // 4-second playback duration, matching the last-frame swap below
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit starts once when the composable enters composition; if it
        // leaves before 4000 ms the coroutine is cancelled and onVideoEnded is not called.
        delay(4000L)
        onVideoEnded()
    }

    AndroidView(
        factory = { ctx ->
            val container = FrameLayout(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.parseColor("#04120C")) // Matches splash background
            }

            var isNativeRendererLoaded = false
            
            // Try native graphics rendering for API 28+
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                try {
                    val imageView = ImageView(ctx).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // The 5% enlargement and 20 px upward shift under CENTER_CROP trim the
                        // image edges; the HTML below applies the same scale and shift in CSS so
                        // both paths frame the image alike.
                        scaleX = 1.05f
                        scaleY = 1.05f
                        translationY = -20f
                    }

                    // Decode the animation source (prefers raw resource, falls back to asset)
                    val rawId = ctx.resources.getIdentifier("splash_clean", "raw", ctx.packageName)
                    // getIdentifier returns 0 when no raw resource of that name exists, which
                    // selects the asset instead; if the asset is also absent, decoding throws and
                    // the WebView path is used.
                    val source = if (rawId != 0) {
                        android.graphics.ImageDecoder.createSource(ctx.resources, rawId)
                    } else {
                        android.graphics.ImageDecoder.createSource(ctx.assets, "splash_clean.gif")
                    }

                    val drawable = android.graphics.ImageDecoder.decodeDrawable(source)
                    
                    if (drawable is android.graphics.drawable.AnimatedImageDrawable) {
                        // A repeat count of 0 plays the animation a single time; a non-animated
                        // result skips this and the start call below.
                        drawable.repeatCount = 0 // play once, no repeats
                    }
                    
                    imageView.setImageDrawable(drawable)
                    if (drawable is android.graphics.drawable.Animatable) {
                        drawable.start()
                    }
                    
                    // Schedule swap to static PNG last-frame at 4.0s
                    imageView.postDelayed({
                        // Runs on the view's message queue 4000 ms later; any failure here is
                        // swallowed, leaving the animated drawable in place.
                        try {
                            val staticResId = ctx.resources.getIdentifier("splash_clean_last_frame", "drawable", ctx.packageName)
                            if (staticResId != 0) {
                                imageView.setImageResource(staticResId)
                            } else {
                                val assetStream = ctx.assets.open("splash_clean_last_frame.png")
                                // decodeStream returns null for data it cannot decode, in which
                                // case the view keeps whatever it is showing.
                                val staticBitmap = android.graphics.BitmapFactory.decodeStream(assetStream)
                                assetStream.close()
                                if (staticBitmap != null) {
                                    imageView.setImageBitmap(staticBitmap)
                                }
                            }
                        } catch (_: Exception) {}
                    }, 4000L)
                    
                    container.addView(imageView)
                    // Set only after the view is added, so an exception anywhere above leaves it
                    // false and triggers the WebView fallback.
                    isNativeRendererLoaded = true
                } catch (_: Exception) {
                    // Fallback to WebView
                }
            }

            if (!isNativeRendererLoaded) {
                // Reached below API 28, or when the native path threw.
                val webView = WebView(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(Color.parseColor("#04120C"))
                    settings.apply {
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        allowFileAccess = true
                    }
                    
                    // Embedded HTML showing the GIF, then the last frame after 4s
                    val customHtml = """
                        <!DOCTYPE html>
                        <html>
                        <head>
                        <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
                        <style>
                            html, body { margin:0; padding:0; width:100%; height:100%; overflow:hidden; background-color:#04120C; display:flex; justify-content:center; align-items:center; }
                            img { width:100%; height:100%; object-fit:cover; transform: scale(1.05) translateY(-20px); }
                        </style>
                        </head>
                        <body>
                            <img id="splashImg" src="file:///android_asset/splash_clean.gif" />
                            <script>
                                setTimeout(function() {
                                    document.getElementById('splashImg').src = 'file:///android_asset/splash_clean_last_frame.png';
                                }, 4000);
                            </script>
                        </body>
                        </html>
                    """.trimIndent()
                    
                    loadDataWithBaseURL("file:///android_asset/", customHtml, "text/html", "UTF-8", null)
                }
                container.addView(webView)
            }
            container
        },
        modifier = modifier
    )
}
