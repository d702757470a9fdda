package com.example.baskit

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The game as launched, on a 400x800dp mdpi screen: baskets 100px wide at y 600, disks 75px across. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val colors = intArrayOf(0xFFE53357.toInt(), 0xFF0019D1.toInt(), 0xFFBAA100.toInt(), 0xFF06BA00.toInt())

    /** A disk seen on screen: the index of the basket of its colour, and its centre. */
    private class SeenDisk(val basket: Int, val centre: Offset)

    /** The window drawn to pixels, 400 a row. */
    private fun screen(): IntArray {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return IntArray(400 * 800).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 800) }
    }

    /** The lowest disk above the baskets, found by the bottom row of its colour. */
    private fun lowestDisk(): SeenDisk? {
        val pixels = screen()
        for (y in 595 downTo 0) {
            val xs = (0 until 400).filter { pixels[y * 400 + it] in colors }
            if (xs.isNotEmpty()) return SeenDisk(colors.indexOf(pixels[y * 400 + xs[0]]), Offset((xs.first() + xs.last() + 1) / 2f, y + 1 - 37.5f))
        }
        return null
    }

    private fun nextDisk(): SeenDisk {
        repeat(400) {
            rule.mainClock.advanceTimeBy(50)
            lowestDisk()?.takeIf { it.centre.y > 20 }?.let { return it }
        }
        throw AssertionError("no disk came")
    }

    /** The four basket scores, then the lives counter. */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text }

    private fun scoresAndLives(scoredBasket: Int, lives: Int) = (0..3).map { if (it == scoredBasket) "1" else "0" } + "$lives"

    @Test fun launchShowsFourBasketsWithScoreZeroAndThreeLives() {
        rule.onAllNodesWithContentDescription("Basket_", substring = true).assertCountEquals(4)
        assertEquals(scoresAndLives(-1, 3), texts())
        val pixels = screen()
        for (i in 0..3) assertEquals(colors[i], pixels[650 * 400 + i * 100 + 50])
    }

    @Test fun disksSpawnAndFall() {
        val first = nextDisk()
        rule.mainClock.advanceTimeBy(300)
        val later = lowestDisk()!!
        assertEquals(first.basket, later.basket)
        assertTrue(later.centre.y > first.centre.y + 50)
    }
}
