/*
 * Declares six drawable resources as lazy extension properties on Res.drawable, and
 * collectDrawableResources registers each one by name. Each resource has the id "drawable:" plus
 * its name and a single ResourceItem. That item has no qualifiers, a path under RESOURCE_DIR, and
 * -1 for both of its trailing numbers. Reading any property from the collector forces its lazy
 * initializer to run.
 */
package veltario.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This must be the same prefix that Res.readBytes and Res.getUri add; otherwise declared paths and
 * raw reads would point to different folders.
 */
private const val RESOURCE_DIR: String = "composeResources/veltario.shared.generated.resources/"

@OptIn(InternalResourceApi::class)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(setOf(), "${RESOURCE_DIR}drawable/compose-multiplatform.xml", -1, -1),
      )
    )
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.erp_illustration: DrawableResource by lazy {
      DrawableResource("drawable:erp_illustration", setOf(
        ResourceItem(setOf(), "${RESOURCE_DIR}drawable/erp_illustration.png", -1, -1),
      )
    )
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.logo: DrawableResource by lazy {
      DrawableResource("drawable:logo", setOf(
        ResourceItem(setOf(), "${RESOURCE_DIR}drawable/logo.png", -1, -1),
      )
    )
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.logo_small: DrawableResource by lazy {
      DrawableResource("drawable:logo_small", setOf(
        ResourceItem(setOf(), "${RESOURCE_DIR}drawable/logo_small.jpg", -1, -1),
      )
    )
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.splash_clean: DrawableResource by lazy {
      DrawableResource("drawable:splash_clean", setOf(
        ResourceItem(setOf(), "${RESOURCE_DIR}drawable/splash_clean.gif", -1, -1),
      )
    )
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.user_avatar_default: DrawableResource by lazy {
      DrawableResource("drawable:user_avatar_default", setOf(
        ResourceItem(setOf(), "${RESOURCE_DIR}drawable/user_avatar_default.png", -1, -1),
      )
    )
}

/**
 * Keys are bare names without the "drawable:" prefix. For example, "logo" maps to the resource
 * whose id is "drawable:logo". If a key were repeated, the later put would replace the earlier
 * entry.
 */
@InternalResourceApi
internal fun collectDrawableResources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("erp_illustration", Res.drawable.erp_illustration)
  map.put("logo", Res.drawable.logo)
  map.put("logo_small", Res.drawable.logo_small)
  map.put("splash_clean", Res.drawable.splash_clean)
  map.put("user_avatar_default", Res.drawable.user_avatar_default)
}
