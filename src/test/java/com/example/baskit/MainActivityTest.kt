/*
 * Launches the game and tests it through its rendered pixels and text nodes, with the main clock
 * advanced by hand. nextDisk steps the clock until a disk is low enough to touch, drop drags it
 * into a chosen basket, and texts reads the scores and lives that result. Disks are found by
 * colour in a bitmap of the window rather than through semantics, so their centres come from pixel
 * rows. Tests that need a fresh spawn sleep in real time as well as advancing the clock.
 */
package com.example.baskit

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertArrayEquals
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

    /**
     * The basket colours as ARGB ints in basket order, so indexOf on a pixel gives the basket
     * index; the launch test checks this order at each basket's middle.
     */
    private val colors = intArrayOf(0xFFE53357.toInt(), 0xFF0019D1.toInt(), 0xFFBAA100.toInt(), 0xFF06BA00.toInt())

    /** A disk seen on screen: the index of the basket of its colour, and its centre. */
    private class SeenDisk(val basket: Int, val centre: Offset)

    /** The window drawn to pixels, 400 a row. */
    private fun screen(): IntArray {
        // Lets pending composition and layout settle first, so the drawn bitmap matches the latest
        // clock advance.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // At mdpi one dp is one pixel, so 400x800 covers the whole screen and pixel (x, y) sits at
        // index y * 400 + x.
        return IntArray(400 * 800).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 800) }
    }

    /** The lowest disk above the baskets, found by the bottom row of its colour. */
    private fun lowestDisk(): SeenDisk? {
        val pixels = screen()
        // Scans upward from just above the basket tops at 600, so the first row holding any disk
        // colour is the bottom edge of the lowest disk.
        for (y in 595 downTo 0) {
            val xs = (0 until 400).filter { pixels[y * 400 + it] in colors }
            // x is the midpoint of the first and last matching pixels, e.g. 100..174 gives (100 +
            // 174 + 1) / 2 = 137.5; y is the bottom row plus one, minus the 37.5 radius.
            if (xs.isNotEmpty()) return SeenDisk(colors.indexOf(pixels[y * 400 + xs[0]]), Offset((xs.first() + xs.last() + 1) / 2f, y + 1 - 37.5f))
        }
        return null
    }

    private fun nextDisk(): SeenDisk {
        // At most 400 steps of 50 ms, 20 s of clock time.
        repeat(400) {
            rule.mainClock.advanceTimeBy(50)
            // centre.y > 20 means the bottom row is at y 57 or below, so the centre used as a
            // touch point lies well inside the screen.
            lowestDisk()?.takeIf { it.centre.y > 20 }?.let { return it }
        }
        throw AssertionError("no disk came")
    }

    /** Drags [disk] against the left edge, then to [x] px, then below the landing line, and lets go. */
    private fun drop(disk: SeenDisk, x: Float) {
        // Pinning the disk at the left edge first puts its centre at 37.5, and the move to x then
        // shifts it by x: x = basket * 100 + 12.5 lands the centre at basket * 100 + 50, the
        // basket's middle.
        rule.onRoot().performTouchInput {
            down(disk.centre)
            moveTo(Offset(0f, disk.centre.y))
            moveTo(Offset(x, disk.centre.y))
            moveTo(Offset(x, 790f))
            up()
        }
        // Gives the game time to handle the landing before scores are read.
        rule.mainClock.advanceTimeBy(100)
    }

    /** The four basket scores, then the lives counter. */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text }

    /**
     * -1 marks no basket as scored; (2, 3) gives 0, 0, 1, 0, 3.
     */
    private fun scoresAndLives(scoredBasket: Int, lives: Int) = (0..3).map { if (it == scoredBasket) "1" else "0" } + "$lives"

    @Test fun launchShowsFourBasketsWithScoreZeroAndThreeLives() {
        rule.onAllNodesWithContentDescription("Basket_", substring = true).assertCountEquals(4)
        assertEquals(scoresAndLives(-1, 3), texts())
        val pixels = screen()
        // Row 650 is below the basket tops at 600, at x = i * 100 + 50, each basket's middle.
        for (i in 0..3) assertEquals(colors[i], pixels[650 * 400 + i * 100 + 50])
    }

    @Test fun disksSpawnAndFall() {
        val first = nextDisk()
        rule.mainClock.advanceTimeBy(300)
        val later = lowestDisk()!!
        // Matching the colour ties the later sighting to the same disk.
        assertEquals(first.basket, later.basket)
        assertTrue(later.centre.y > first.centre.y + 50)
    }

    @Test fun heldDiskFollowsTheFingerWithinTheScreenAndFallsOnceReleased() {
        val disk = nextDisk()
        rule.onRoot().performTouchInput { down(disk.centre); moveTo(Offset(399f, disk.centre.y)) }
        val atRightEdge = lowestDisk()!!
        // The finger at 399 leaves the centre at 362.5, so the whole disk stays on screen.
        assertEquals(400 - 37.5f, atRightEdge.centre.x, 1f)
        rule.mainClock.advanceTimeBy(300)
        // A held disk does not fall while the clock runs.
        assertEquals(atRightEdge.centre, lowestDisk()!!.centre)
        rule.onRoot().performTouchInput { moveTo(Offset(0f, disk.centre.y)) }
        assertEquals(37.5f, lowestDisk()!!.centre.x, 1f)
        rule.onRoot().performTouchInput { moveBy(Offset(100f, 0f)) }
        val released = lowestDisk()!!
        // From the left edge at 37.5 a 100 px move gives 137.5, so the disk follows the finger's
        // motion rather than jumping to it.
        assertEquals(137.5f, released.centre.x, 1f)
        rule.onRoot().performTouchInput { up() }
        rule.mainClock.advanceTimeBy(300)
        assertTrue(lowestDisk()!!.centre.y > released.centre.y + 50)
    }

    @Test fun heldDiskFallsAgainOnceItsDragIsCancelled() {
        val disk = nextDisk()
        rule.onRoot().performTouchInput { down(disk.centre); moveBy(Offset(0f, 40f)); cancel() }
        val cancelled = lowestDisk()!!
        rule.mainClock.advanceTimeBy(300)
        assertTrue(lowestDisk()!!.centre.y > cancelled.centre.y + 50)
    }

    @Test fun heldDiskKeepsItsDragWhileAnOlderDiskLands() {
        nextDisk()
        rule.mainClock.advanceTimeBy(1000)
        Thread.sleep(1100) // the next tick spawns a newer disk at the top
        rule.mainClock.advanceTimeBy(300)
        // Row 10 cuts through the newly spawned disk at the top; its first colour run gives that
        // disk's left edge and width.
        val row = screen().copyOfRange(10 * 400, 11 * 400)
        val left = row.indexOfFirst { it in colors }
        val width = row.drop(left).takeWhile { it in colors }.size
        rule.onRoot().performTouchInput { down(Offset(left + width / 2f, 10f)); moveTo(Offset(399f, 10f)) }
        rule.mainClock.advanceTimeBy(2000) // the older disk lands meanwhile
        rule.onRoot().performTouchInput { moveTo(Offset(0f, 10f)) }
        // Only the newer disk could now be at x 37 on row 10, so its colour there shows the drag
        // still moved it after the older disk landed.
        assertEquals(row[left], screen()[10 * 400 + 37])
    }

    @Test fun diskInBasketOfItsColourScoresOnce() {
        val disk = nextDisk()
        drop(disk, disk.basket * 100 + 12.5f)
        assertEquals(scoresAndLives(disk.basket, 3), texts())
    }

    @Test fun diskInBasketOfAnotherColourCostsALife() {
        val disk = nextDisk()
        // (basket + 1) % 4 picks a neighbour of another colour, wrapping basket 3 to 0.
        drop(disk, (disk.basket + 1) % 4 * 100 + 12.5f)
        assertEquals(scoresAndLives(-1, 2), texts())
    }

    @Test fun atZeroLivesNothingSpawnsOrFallsAndScoresStay() {
        // Three wrong drops bring lives from 3 to 0.
        repeat(3) { nextDisk().let { drop(it, (it.basket + 1) % 4 * 100 + 12.5f) } }
        val texts = texts()
        assertEquals("0", texts.last())
        val pixels = screen()
        Thread.sleep(1100) // a running game spawns a disk 0.5 to 1s after the last one
        rule.mainClock.advanceTimeBy(1000)
        // An identical bitmap shows nothing moved or appeared.
        assertArrayEquals(pixels, screen())
        assertEquals(texts, texts())
    }

    @Test fun centreInTheLastPixelOfABasketIsJudgedByThatBasket() {
        val disk = nextDisk()
        drop(disk, 62f) // centre at 99.5, in the red basket's last pixel
        // Only basket 0 counts the disk as its own; any other disk colour there costs a life.
        if (disk.basket == 0) assertEquals(scoresAndLives(0, 3), texts())
        else assertEquals(scoresAndLives(-1, 2), texts())
    }
}
