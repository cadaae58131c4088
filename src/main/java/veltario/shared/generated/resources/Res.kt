/*
 * Res is the root that resource lookups start from. readBytes and getUri add the shared
 * composeResources directory prefix to a relative path. The empty nested objects exist only so
 * that extension properties such as Res.drawable.logo have a receiver.
 */
package veltario.shared.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  /**
   * The path is relative, e.g. "drawable/logo.png" reads
   * composeResources/veltario.shared.generated.resources/drawable/logo.png.
   */
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/veltario.shared.generated.resources/" + path)

  /**
   * The path is not checked or normalized. "drawable/logo.png" resolves under the same prefix that
   * readBytes uses.
   */
  fun getUri(path: String): String =
      getResourceUri("composeResources/veltario.shared.generated.resources/" + path)

  /**
   * This object has no members; resources of each kind attach to it as extensions declared
   * elsewhere.
   */
  object array {
  }

  object drawable {
  }

  object font {
  }

  object plurals {
  }

  object string {
  }
}
