/*
 * Draws a user's avatar in a clipped box with a dark background. A downloaded or cached picture is
 * shown when available, the bundled default picture is shown until a download fails, and gradient
 * initials are shown after a failure. A coroutine keyed on the URL does the download, fills a
 * file-level cache shared by every avatar, and sets the Compose state that picks which branch
 * renders.
 */
package com.velbelix.veltario.shared.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.velbelix.veltario.shared.network.ApiClient
import io.ktor.client.request.get
import io.ktor.client.statement.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import veltario.shared.generated.resources.Res
import veltario.shared.generated.resources.user_avatar_default
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.painterResource

/**
 * Shared by all avatars and keyed by URL, with no eviction, so a URL decoded once is served again
 * without another request.
 */
private val avatarImageCache = mutableMapOf<String, ImageBitmap>()

@OptIn(ExperimentalResourceApi::class)
@Composable
fun UserAvatar(
    avatarUrl: String?,
    userName: String,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    fallbackTextSize: Int = 18,
) {
    // Keying remember on avatarUrl resets both states when the URL changes, and seeding from the
    // cache lets a known URL skip the fetch.
    var imageBitmap by remember(avatarUrl) { mutableStateOf(avatarUrl?.let { avatarImageCache[it] }) }
    var loadFailed by remember(avatarUrl) { mutableStateOf(false) }

    LaunchedEffect(avatarUrl) {
        // Null or blank URLs, cached bitmaps and earlier failures skip the download, so a failed
        // URL is retried only after avatarUrl changes or the avatar re-enters composition.
        if (!avatarUrl.isNullOrBlank() && imageBitmap == null && !loadFailed) {
            try {
                // Only the network read moves to Dispatchers.Default; decoding runs back on the
                // effect's own context.
                val bytes = withContext(Dispatchers.Default) {
                    ApiClient.client.get(avatarUrl).readBytes()
                }
                val decoded = bytes.decodeToImageBitmap()
                avatarImageCache[avatarUrl] = decoded
                imageBitmap = decoded
            } catch (_: Throwable) {
                // Any error from the request or the decode lands here and switches the display to
                // initials.
                loadFailed = true
            }
        }
    }

    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0xFF2A0845)),
        contentAlignment = Alignment.Center,
    ) {
        // A null or blank URL never sets loadFailed, so it keeps the default picture. The initials
        // appear only after a failed download.
        when {
            imageBitmap != null -> {
                Image(
                    bitmap = imageBitmap!!,
                    contentDescription = userName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            !loadFailed -> {
                Image(
                    painter = painterResource(Res.drawable.user_avatar_default),
                    contentDescription = userName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            else -> {
                // Splitting on single spaces leaves empty parts for repeated spaces, and
                // mapNotNull drops them. For example, "ada  lovelace byron" gives "AL", and an
                // empty name gives "U".
                val initials = userName.split(" ")
                    .mapNotNull { it.firstOrNull()?.toString() }
                    .take(2)
                    .joinToString("")
                    .ifBlank { "U" }
                    .uppercase()
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                colors = listOf(Color(0xFF7C4DFF), Color(0xFFE040FB))
                            )
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initials,
                        color = Color.White,
                        fontSize = fallbackTextSize.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
