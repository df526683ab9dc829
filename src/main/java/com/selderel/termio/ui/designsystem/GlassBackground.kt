package com.selderel.termio.ui.designsystem

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild
import dev.chrisbanes.haze.hazeSource
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Haze source published by [GlassBackground] in hazy-blur mode; nested glass surfaces
 * read it instead of taking a parameter.
 */
val LocalHazeState = compositionLocalOf<HazeState?> { null }
/**
 * GlassBackground treats a wallpaper as configured only when both this and LocalAppWideBackground
 * are non-null.
 */
val LocalWallpaperPath = compositionLocalOf<String?> { null }

/** Key that forces wallpaper reloads when the image at the same path changes. */
val LocalWallpaperRevision = compositionLocalOf { 0L }

/** Resolved dark-theme flag. */
val LocalIsDarkTheme = compositionLocalOf { false }
/**
 * Supplies the blur radius and opacity slider used for wallpaper and frost drawing.
 */
val LocalAppWideBackground = compositionLocalOf<AppWideBackgroundConfig?> { null }

/**
 * The image is cropped to rootWidthPx × rootHeightPx, and each glass surface draws its own region
 * of it.
 */
val LocalWallpaperFrost = compositionLocalOf<WallpaperFrost?> { null }

/**
 * True while content is hosted under a wallpaper-frost [GlassBackground].
 */
val LocalWallpaperGlassChrome = compositionLocalOf { false }

/**
 * Reads [LocalHazeState], [LocalWallpaperFrost] and [LocalWallpaperGlassChrome] to decide whether
 * the current composition tree is painted under any glass / frost chrome.
 */
@Composable
fun isGlassChromeActive(): Boolean = LocalHazeState.current != null ||
  LocalWallpaperFrost.current != null ||
  LocalWallpaperGlassChrome.current

/** Set when an enclosing [GlassBackground] already paints the root backdrop. */
private val LocalGlassAncestor = compositionLocalOf { false }

/**
 * Synthetic gradient frost used by [dialogGlassFrostScope] when no wallpaper frost is
 * published. The bitmap is keyed on size + theme so it is re-rendered only when the host
 * changes shape or theme.
 */
@Composable
private fun rememberBaseGradientFrost(wPx: Int, hPx: Int): WallpaperFrost? {
  // There is no frost for an unmeasured host, so providers publish null.
  if (wPx <= 0 || hPx <= 0) return null
  val isDark = TermioTokens.isDark()
  val bitmap = remember(wPx, hPx, isDark) {
    // Render a vertical multi-stop gradient strip, then scale it up to the host size.
    val src = Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888)
    val (stops, colors) = if (isDark) {
      floatArrayOf(0f, 0.45f, 0.8f, 1f) to intArrayOf(
        0xFF1A2231u.toInt(),
        0xFF121826u.toInt(),
        0xFF0C101Au.toInt(),
        0xFF090C13u.toInt(),
      )
    } else {
      floatArrayOf(0f, 0.5f, 1f) to intArrayOf(
        0xFFF3F5FAu.toInt(),
        0xFFEAEDF5u.toInt(),
        0xFFDFE3EEu.toInt(),
      )
    }
    val paint = Paint().apply {
      shader = LinearGradient(
        0f, 0f, 0f, 256f,
        colors, stops,
        Shader.TileMode.CLAMP,
      )
    }
    Canvas(src).drawRect(0f, 0f, 1f, 256f, paint)
    val sized = Bitmap.createScaledBitmap(src, wPx, hPx, true)
    // The scaled bitmap can be src itself when the host is 1×256, so recycle src only if a new
    // bitmap was made.
    if (sized !== src) src.recycle()
    // Soft blur to hide the banding from scaling a 1×256 strip up.
    val blurred = softBlurBitmap(sized, radiusDp = 28f)
    // softBlurBitmap returns its input for tiny radii or empty sizes, so that input must not be
    // recycled.
    if (blurred !== sized) sized.recycle()
    blurred.asImageBitmap()
  }
  // Fixed default opacity, no luminance sample.
  return WallpaperFrost(bitmap, wPx, hPx, 0.6f, null)
}

/**
 * Dialog glass-frost wrapper. Dialogs render into a separate window that does not inherit the
 * screen's providers; when glass chrome is active but no wallpaper frost or wallpaper glass
 * chrome is in scope, this publishes a synthetic gradient [LocalWallpaperFrost] sized to the
 * host so descendant glass surfaces have a backdrop to paint.
 */
@Composable
fun dialogGlassFrostScope(content: @Composable () -> Unit) {
  // A frost or wallpaper chrome already in scope must not be covered by the synthetic gradient.
  val alreadyFrosted = LocalWallpaperFrost.current != null || LocalWallpaperGlassChrome.current
  if (!isGlassChromeActive() || alreadyFrosted) {
    content()
    return
  }
  BoxWithConstraints(Modifier.fillMaxSize()) {
    val wPx = constraints.maxWidth
    val hPx = constraints.maxHeight
    val effectiveFrost: WallpaperFrost? = rememberBaseGradientFrost(
      wPx = wPx,
      hPx = hPx,
    )
    CompositionLocalProvider(
      LocalWallpaperFrost provides effectiveFrost,
    ) {
      content()
    }
  }
}

/**
 * Paints a wallpaper image cropped to fill the bounds, with a [scrimColor] overlay on top. The
 * scrim alpha is [luminance] when given, otherwise derived from the image's sampled luminance and
 * [baseOpacity] (see [WallpaperLuminance]).
 */
@Composable
fun TerminalWallpaperLayer(
  imagePath: String,
  modifier: Modifier = Modifier,
  luminance: Float? = null,
  baseOpacity: Float = 0.6f,
  blurRadius: Dp = 22.dp,
  scrimColor: Color = Color.Black,
  wallpaperRevision: Long = LocalWallpaperRevision.current,
) {
  // Reloads when the path, the revision or the blur radius changes. The value is null while the
  // load runs.
  val prepared by produceState<PreparedWallpaper?>(null, imagePath, wallpaperRevision, blurRadius) {
    value = withContext(Dispatchers.Default) {
      loadPreparedWallpaper(imagePath, blurRadius)
    }
  }
  // A given luminance is used directly as the scrim alpha. Otherwise alpha is 1 -
  // effectiveOpacity, so 0.6 gives a scrim alpha of 0.4.
  val alpha = luminance ?: run {
    val scrimAlpha = WallpaperLuminance.effectiveOpacity(prepared?.luminance, baseOpacity)
    1f - scrimAlpha
  }
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    prepared?.bitmap?.let {
      Image(
        bitmap = it.asImageBitmap(),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize(),
      )
    } ?: Box(Modifier.fillMaxSize())
    Box(Modifier.fillMaxSize().background(scrimColor.copy(alpha = alpha)))
  }
}

/** Downscales and re-scales a bitmap to soften it. Source is left untouched. */
fun softBlurBitmap(src: Bitmap, radiusDp: Float): Bitmap {
  if (radiusDp < 0.5f || src.width <= 0 || src.height <= 0) return src
  // Downscale factor grows with radius: blurrier => smaller intermediate => bigger upscale.
  // Clamped so we never sacrifice too much resolution on tiny or huge inputs.
  val factor = (radiusDp / 2f).coerceIn(2f, 12f)
  val intermediate = Bitmap.createScaledBitmap(
    src,
    (src.width / factor).toInt().coerceAtLeast(1),
    (src.height / factor).toInt().coerceAtLeast(1),
    true,
  )
  val blurred = Bitmap.createScaledBitmap(intermediate, src.width, src.height, true)
  // Recycle the intermediate only if it is a separate bitmap. createScaledBitmap can hand back its
  // input when the size is unchanged, which can happen for a 1-pixel side.
  if (intermediate !== src && intermediate !== blurred) intermediate.recycle()
  return blurred
}

@Composable
fun GlassBackground(wallpaperGlass: Boolean = false, content: @Composable () -> Unit) {
  // Nested GlassBackground inherits the parent providers and must not
  // paint a full-bleed background on top of it.
  if (LocalGlassAncestor.current) {
    Box(Modifier.fillMaxSize()) { content() }
    return
  }
  val wallpaper = LocalAppWideBackground.current
  val wallpaperPath = LocalWallpaperPath.current
  val wallpaperRevision = LocalWallpaperRevision.current
  /** Scrim over the wallpaper: black in dark theme, white in light theme. */
  val wallpaperReadabilityScrimColor = if (TermioTokens.isDark()) Color.Black else Color.White
  // Wallpaper frost: glass requested and a wallpaper is configured.
  val wallpaperGlassActive = wallpaperGlass && wallpaper != null && wallpaperPath != null
  // Plain wallpaper: a wallpaper is configured but glass is off.
  val solidWallpaper = !wallpaperGlass && wallpaper != null && wallpaperPath != null
  // Hazy mode: glass requested but no wallpaper available.
  val hazyGlassBleachable = wallpaperGlass && !wallpaperGlassActive
  // This feeds LocalGlassAncestor. The plain theme-surface branch leaves it false, so a nested
  // GlassBackground there still paints its own background.
  val paintsRootBackground = wallpaperGlassActive || solidWallpaper || hazyGlassBleachable
  // Remembered so the haze source and nested children share one state across recompositions.
  val hazeState = remember { HazeState() }
  val baseGradient = TermioGlass.baseGradient()
  val themeSurface = TermioTokens.bgBase()
  val wallpaperBlurRadius = wallpaper?.blurRadius ?: 0f
  // The frost bitmap is blurred further than the configured wallpaper blur.
  val bleachBlurRadiusDp = wallpaperBlurRadius + 28f
  val frostPrepared by produceState<Pair<ImageBitmap, Float?>?>(
    null,
    wallpaperPath,
    wallpaperRevision,
    bleachBlurRadiusDp,
    wallpaperGlassActive,
  ) {
    if (!wallpaperGlassActive || wallpaperPath == null) {
      value = null
      return@produceState
    }
    value = withContext(Dispatchers.Default) {
      blurredWallpaperFrost(wallpaperPath, bleachBlurRadiusDp)
    }
  }
  BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
    // Null unless in wallpaper-frost mode, the frost bitmap is ready and the host has been measured.
    val rootW = constraints.maxWidth
    val rootH = constraints.maxHeight
    val frostValue: WallpaperFrost? = if (wallpaperGlassActive) {
      // The frost stays null until the bitmap has loaded and the host has a nonzero size, so glass
      // surfaces fall back to scrim-only drawing.
      frostPrepared
        ?.takeIf { rootW > 0 && rootH > 0 }
        ?.let { (image, frostLuminance) ->
          WallpaperFrost(image, rootW, rootH, wallpaper!!.opacitySlider, frostLuminance)
        }
    } else {
      null
    }
    // The haze state is published only in hazy mode, so glassSurface picks the haze branch only
    // there.
    val providerEntries = arrayOf(
      LocalHazeState provides if (hazyGlassBleachable) hazeState else null,
      LocalWallpaperFrost provides frostValue,
      LocalWallpaperGlassChrome provides wallpaperGlassActive,
      LocalGlassAncestor provides paintsRootBackground,
    )
    CompositionLocalProvider(*providerEntries) {
      Box(modifier = Modifier.fillMaxSize()) {
        // The wallpaper branch is checked first. The hazy and plain branches are reached only when
        // no wallpaper path is configured.
        when {
          (wallpaperGlassActive || solidWallpaper) && wallpaperPath != null -> {
            // Solid base behind the image so a sparse / transparent wallpaper never lets the
            // window background bleed through.
            Box(Modifier.fillMaxSize().background(themeSurface))
            TerminalWallpaperLayer(
              imagePath = wallpaperPath,
              modifier = Modifier.fillMaxSize(),
              baseOpacity = wallpaper?.opacitySlider ?: 0.6f,
              blurRadius = wallpaperBlurRadius.dp,
              scrimColor = wallpaperReadabilityScrimColor,
              wallpaperRevision = wallpaperRevision,
            )
          }
          hazyGlassBleachable -> {
            // Gradient base doubles as the haze source for nested glass surfaces.
            Box(
              modifier = Modifier
                .fillMaxSize()
                .hazeSource(hazeState)
                .background(baseGradient),
            )
          }
          else -> {
            Box(Modifier.fillMaxSize().background(themeSurface))
          }
        }
        content()
      }
    }
  }
}

/**
 * Scrim color laid over wallpaper-frost surfaces so text stays readable; alpha comes from
 * [WallpaperLuminance.cardFrostScrimAlpha].
 */
@Composable
fun wallpaperFrostReadabilityScrim(opacitySlider: Float, luminance: Float? = null): Color {
  val isDark = TermioTokens.isDark()
  val alpha = WallpaperLuminance.cardFrostScrimAlpha(opacitySlider, isDark, luminance)
  return if (isDark) TermioTokens.bgElevated().copy(alpha = alpha) else Color.White.copy(alpha = alpha)
}

/**
 * Shared chrome for floating/contextual chips: a translucent elevated fill with a faint white veil.
 */
@Composable
fun Modifier.floatingDiscSurface(): Modifier =
  background(TermioTokens.bgElevated().copy(alpha = 0.2f))
    .drawBehind { drawRect(Color.White.copy(alpha = 0.12f)) }

@Composable
fun Modifier.glassSurface(
  background: Color = TermioTokens.bgElevated(),
  tint: Color = if (TermioTokens.isDark()) {
    Color.White.copy(alpha = 0.16f)
  } else {
    Color.White.copy(alpha = 0.70f)
  },
  blurRadius: Dp = 24.dp,
): Modifier {
  val wallpaperFrost = LocalWallpaperFrost.current
  val wallpaperGlassChrome = LocalWallpaperGlassChrome.current
  val haze = LocalHazeState.current
  val appWideConfig = LocalAppWideBackground.current
  val scrim = wallpaperFrostReadabilityScrim(
    opacitySlider = appWideConfig?.opacitySlider ?: wallpaperFrost?.opacitySlider ?: 0.6f,
    luminance = wallpaperFrost?.luminance,
  )
  // Wallpaper frost: paint the matching region of the frost bitmap behind the surface,
  // then the readability scrim and a hairline edge.
  if (wallpaperFrost != null) {
    // Starts at the root origin, so the first frame may show the wrong crop until positioning
    // reports the real offset. The state change then triggers a redraw.
    var surfaceOrigin by remember { mutableStateOf(Offset.Zero) }
    val hairline = TermioGlass.hairline()
    return this
      .clipToBounds()
      .onGloballyPositioned { surfaceOrigin = it.positionInRoot() }
      .drawBehind {
        val rootW = wallpaperFrost.rootWidthPx.toFloat()
        val rootH = wallpaperFrost.rootHeightPx.toFloat()
        val image = wallpaperFrost.image
        // Skip the bitmap when any size is zero. The scrim and hairline are still drawn.
        if (rootW > 0f && rootH > 0f && image.width > 0 && image.height > 0) {
          // ContentScale.Crop into the root rect, then shift by the surface's position in the root.
          val scale = max(rootW / image.width, rootH / image.height)
          val drawW = image.width * scale
          val drawH = image.height * scale
          // Crop math with its numbers: a 1080×2400 root and a 540×1000 image give scale max(2,
          // 2.4) = 2.4 and draw 1296×2400. Left is then -108 minus surfaceOrigin.x, so every
          // surface shows the same pixels the full-screen wallpaper has at that spot.
          val left = (rootW - drawW) / 2f - surfaceOrigin.x
          val top = (rootH - drawH) / 2f - surfaceOrigin.y
          drawContext.canvas.nativeCanvas.drawBitmap(
            image.asAndroidBitmap(),
            null,
            RectF(left, top, drawW + left, drawH + top),
            Paint().apply {
              isFilterBitmap = true
              isAntiAlias = true
            },
          )
        }
        drawRect(color = scrim)
        drawRect(color = hairline, style = Stroke(width = 0.5.dp.toPx()))
      }
  }
  // Wallpaper glass chrome without a frost bitmap yet: scrim and hairline only.
  if (wallpaperGlassChrome) {
    val hairline = TermioGlass.hairline()
    return this
      .clipToBounds()
      .drawBehind {
        drawRect(color = scrim)
        drawRect(color = hairline, style = Stroke(width = 0.5.dp.toPx()))
      }
  }
  // Haze applies only when an enclosing hazy GlassBackground published a source.
  return if (haze != null) {
    hazeChild(
      state = haze,
      style = HazeStyle(
        backgroundColor = background,
        tint = HazeTint(tint),
        blurRadius = blurRadius,
      ),
    ) {
      blurEnabled = true
    }
  } else {
    // Flat fill with a soft border when no wallpaper or haze is in scope.
    val borderSoft = TermioTokens.borderSoft()
    this
      .background(background)
      .drawBehind {
        drawRect(color = borderSoft, style = Stroke(width = 0.5.dp.toPx()))
      }
  }
}
