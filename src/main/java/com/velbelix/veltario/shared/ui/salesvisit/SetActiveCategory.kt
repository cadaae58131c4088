/*
 * A no-argument callable that, when invoked, writes its fixed code into the shared activeCategory
 * state.
 */
package com.velbelix.veltario.shared.ui.salesvisit

import androidx.compose.runtime.MutableState

internal class SetActiveCategory(
    private val code: String,
    private val activeCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        activeCategory.value = code
    }
}
