/*
 * Checks that tapping the undo row on the restore screen sends exactly one PreviewUndo intent.
 */
package tv.garverio.feature.backup

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.garverio.core.flows.RestorePointIntent
import tv.garverio.core.flows.RestorePointState
import tv.garverio.feature.ScreenTest

@RunWith(RobolectricTestRunner::class)
class RestoreScreenTest : ScreenTest() {
    @Test
    fun undoRowAsksForThePreview() {
        // The restore point has a name and a baseline time, so the screen has something to undo.
        val sent = show<RestorePointIntent> { RestoreScreen(RestorePointState(tvName = "Living room TV", baselineAtMs = 1_700_000_000_000L), it, onBack = {}) }
        compose.onNodeWithText(text(R.string.restore_row_undo)).performClick()
        // Only the preview intent is sent, so the undo itself waits for a later step.
        assertEquals(listOf(RestorePointIntent.PreviewUndo), sent)
    }
}
