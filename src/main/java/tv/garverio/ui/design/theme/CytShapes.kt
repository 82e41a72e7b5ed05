package tv.garverio.ui.design.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * The CytShape set: rounded-corner shapes used by the app's surfaces and controls.
 */
data class CytShapes(
    val pill: RoundedCornerShape = RoundedCornerShape(50),  // 50% (full pill)
    val small: RoundedCornerShape = RoundedCornerShape(12.dp),  // 12dp
    val row: RoundedCornerShape = RoundedCornerShape(16.dp),    // 16dp
    val medium: RoundedCornerShape = RoundedCornerShape(20.dp), // 20dp
    val large: RoundedCornerShape = RoundedCornerShape(28.dp),  // 28dp
    val sheet: RoundedCornerShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), // top corners only
)
