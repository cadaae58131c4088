/*
 * Builds one name-to-resource lookup map per resource kind and exposes each as a read-only
 * extension property on Res. Each map is created on the first read of its property and reused
 * after that. Only the drawable map is filled, by collectDrawableResources; the string, string
 * array, plural and font maps stay empty, so any key looked up in them returns null.
 */
package veltario.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesDelegate: Lazy<Map<String, DrawableResource>> = lazy {
    // The map is filled completely inside the lazy initializer, before it is returned as a
    // read-only Map, so readers never see it half-built.
    mutableMapOf<String, DrawableResource>().apply {
        collectDrawableResources(this)
    }
}

/**
 * Every read returns the same map instance, since the lazy delegate computes it only once.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate.value

@OptIn(InternalResourceApi::class)
private val allStringResourcesDelegate: Lazy<Map<String, StringResource>> = lazy {
    // The apply block is empty, so this map has no entries.
    mutableMapOf<String, StringResource>().apply {
    }
}

internal val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate.value

@OptIn(InternalResourceApi::class)
private val allStringArrayResourcesDelegate: Lazy<Map<String, StringArrayResource>> = lazy {
    mutableMapOf<String, StringArrayResource>().apply {
    }
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate.value

@OptIn(InternalResourceApi::class)
private val allPluralStringResourcesDelegate: Lazy<Map<String, PluralStringResource>> = lazy {
    mutableMapOf<String, PluralStringResource>().apply {
    }
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate.value

@OptIn(InternalResourceApi::class)
private val allFontResourcesDelegate: Lazy<Map<String, FontResource>> = lazy {
    mutableMapOf<String, FontResource>().apply {
    }
}

internal val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate.value
