/*
 * Renders CasesContent with a single archived case and checks that clicking its number still calls
 * the selection callback exactly once, so archived cases stay selectable to read their documents.
 */
package org.veltetia.desktop.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.veltetia.core.CaseAdminView
import org.veltetia.core.CaseItem
import org.veltetia.core.DocumentView

class CasesScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun anArchivedCaseCanStillBeSelectedToReadItsDocuments() {
        val archived = CaseItem("c1", "EXP-ARCH", archived = true, "p1", listOf("p2"), "p2", "direct", 1, 1)
        var selections = 0
        compose.setContent {
            SdocTheme {
                // The seventh argument is the selection callback counted here; the other callbacks
                // do nothing.
                CasesContent(DocumentView(cases = listOf(archived)), CaseAdminView(), true, null, null, { _, _ -> }, { selections++ }, {}, {})
            }
        }
        compose.onNodeWithText("EXP-ARCH").performClick()
        compose.runOnIdle { assertEquals(1, selections) }
    }
}
