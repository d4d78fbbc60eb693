/*
 * Builds black-filled 24 dp vector icons from path data strings.
 */
package org.veltetia.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Paths use a 960 by 960 viewport, and the group shifts them down by 960, so path data with y from
 * -960 to 0 lands inside the view.
 */
private fun symbol(name: String, pathData: String): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 960f,
        viewportHeight = 960f
    )
        .addGroup(translationY = 960f)
        .addPath(addPathNodes(pathData), fill = SolidColor(Color.Black))
        .clearGroup()
        .build()

/**
 * One solid placeholder shape centred in the viewport: a circle when [corners] is 0, otherwise a
 * regular polygon whose first corner sits at [turn] degrees. A [hollow] shape has a hole cut by an
 * inner outline drawn the other way round, so an icon and its filled form stay apart.
 */
private fun placeholder(name: String, corners: Int, turn: Float = -90f, hollow: Boolean = false): ImageVector =
    symbol(name, outline(corners, 400f, turn, true) + if (hollow) outline(corners, 230f, turn, false) else "")

private fun outline(corners: Int, radius: Float, turn: Float, clockwise: Boolean): String {
    val sweep = if (clockwise) 1 else 0
    if (corners == CIRCLE) {
        return "M${480 - radius},-480 A$radius,$radius 0 1,$sweep ${480 + radius},-480 " +
            "A$radius,$radius 0 1,$sweep ${480 - radius},-480 Z "
    }
    val step = 360f / corners * if (clockwise) 1 else -1
    return (0 until corners).joinToString(" ", postfix = " Z ") { index ->
        val angle = Math.toRadians((turn + step * index).toDouble())
        val x = 480 + radius * Math.cos(angle)
        val y = -480 + radius * Math.sin(angle)
        (if (index == 0) "M" else "L") + "%.1f,%.1f".format(java.util.Locale.ROOT, x, y)
    }
}

private const val CIRCLE = 0
private const val TRIANGLE = 3
private const val DIAMOND = 4
private const val PENTAGON = 5
private const val HEXAGON = 6

/**
 * Placeholder art for every icon the screens use: circles for people and status, triangles for
 * direction and warnings, diamonds for cancelling, squares for files and devices, pentagons for
 * keys and protection, hexagons for actions. Each "Filled" form is the solid version of its
 * hollow icon, so a selected rail item reads differently from the others.
 */
object SdocIcons {
    val checkCircle = placeholder("checkCircle", CIRCLE, hollow = true)
    val checkCircleFilled = placeholder("checkCircleFilled", CIRCLE)
    val person = placeholder("person", CIRCLE, hollow = true)
    val personFilled = placeholder("personFilled", CIRCLE)
    val personAdd = placeholder("personAdd", CIRCLE)
    val info = placeholder("info", CIRCLE)
    val schedule = placeholder("schedule", CIRCLE)
    val history = placeholder("history", CIRCLE)
    val Cloud = placeholder("Cloud", CIRCLE)
    val visibility = placeholder("visibility", CIRCLE)
    val login = placeholder("login", CIRCLE)
    val fingerprint = placeholder("fingerprint", CIRCLE)
    val warning = placeholder("warning", TRIANGLE, hollow = true)
    val warningFilled = placeholder("warningFilled", TRIANGLE)
    val upload = placeholder("upload", TRIANGLE)
    val expandLess = placeholder("expandLess", TRIANGLE)
    val arrowBack = placeholder("arrowBack", TRIANGLE, turn = 180f)
    val Download = placeholder("Download", TRIANGLE, turn = 90f)
    val expandMore = placeholder("expandMore", TRIANGLE, turn = 90f)
    val visibilityOff = placeholder("visibilityOff", TRIANGLE, turn = 90f)
    val cancel = placeholder("cancel", DIAMOND)
    val close = placeholder("close", DIAMOND)
    val delete = placeholder("delete", DIAMOND)
    val folder = placeholder("folder", DIAMOND, turn = -45f, hollow = true)
    val folderFilled = placeholder("folderFilled", DIAMOND, turn = -45f)
    val FolderOpen = placeholder("FolderOpen", DIAMOND, turn = -45f)
    val inbox = placeholder("inbox", DIAMOND, turn = -45f, hollow = true)
    val inboxFilled = placeholder("inboxFilled", DIAMOND, turn = -45f)
    val description = placeholder("description", DIAMOND, turn = -45f, hollow = true)
    val descriptionFilled = placeholder("descriptionFilled", DIAMOND, turn = -45f)
    val assignment = placeholder("assignment", DIAMOND, turn = -45f)
    val save = placeholder("save", DIAMOND, turn = -45f)
    val contentCopy = placeholder("contentCopy", DIAMOND, turn = -45f)
    val ContentPaste = placeholder("ContentPaste", DIAMOND, turn = -45f)
    val computer = placeholder("computer", DIAMOND, turn = -45f, hollow = true)
    val computerFilled = placeholder("computerFilled", DIAMOND, turn = -45f)
    val smartphone = placeholder("smartphone", DIAMOND, turn = -45f)
    val shield = placeholder("shield", PENTAGON)
    val shieldLock = placeholder("shieldLock", PENTAGON, hollow = true)
    val ShieldLockFilled = placeholder("ShieldLockFilled", PENTAGON)
    val lock = placeholder("lock", PENTAGON, hollow = true)
    val LockFilled = placeholder("LockFilled", PENTAGON)
    val lockOpenRight = placeholder("lockOpenRight", PENTAGON, turn = 90f)
    val key = placeholder("key", PENTAGON)
    val verified = placeholder("verified", PENTAGON, hollow = true)
    val verifiedFilled = placeholder("verifiedFilled", PENTAGON)
    val adminPanelSettings = placeholder("adminPanelSettings", HEXAGON, hollow = true)
    val adminPanelSettingsFilled = placeholder("adminPanelSettingsFilled", HEXAGON)
    val draw = placeholder("draw", HEXAGON, hollow = true)
    val drawFilled = placeholder("drawFilled", HEXAGON)
    val Settings = placeholder("Settings", HEXAGON)
    val factCheck = placeholder("factCheck", HEXAGON)
    val group = placeholder("group", HEXAGON)
    val link = placeholder("link", HEXAGON)
    val moreVert = placeholder("moreVert", HEXAGON)
    val refresh = placeholder("refresh", HEXAGON)
    val Logout = placeholder("Logout", HEXAGON)
}
