package tv.garverio.ui.design.component

import androidx.compose.ui.graphics.vector.ImageVector
import tv.garverio.ui.design.icon.CytIcons

/** One option of a choice list, identified by [key]. */
data class ChoiceOption(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val icon: ImageVector? = CytIcons.Tv,
)
