/*
 * A color-sorting game in Jetpack Compose: colored disks drop from the top, the player drags them,
 * and each disk scores or costs a life depending on the basket its center lands over. GamePreview
 * owns the basket and disk state lists and runs a roughly 16 ms loop that spawns disks, moves them
 * down and resolves the ones that reached the baskets. Disk and Basket only draw a model; Disk
 * reports drag steps back through callbacks. Dragging sets activeDragId, which the loop reads to
 * stop that disk from falling. The loop ends once the shared lives counter reaches zero.
 */
package com.example.baskit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a full-size parent the board is clipped to the size of its first basket.
        setContent { Box(Modifier.fillMaxSize()) { GamePreview() } }
    }
}

@Composable
fun Disk(
    disk: DiskModel,
    onDragStart: () -> Unit,
    onDragEnd: () -> Unit,
    onUpdate: (Dp, Dp) -> Unit
) {
    // The disk diameter is three quarters of a basket width; on a 400dp-wide screen that is 100dp
    // × 0.75 = 75dp.
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    val density = LocalDensity.current

    Box(
        modifier = Modifier
            .offset(disk.x, disk.y)
            .size((screenWidth / 4) * 0.75f)
            .clip(CircleShape)
            .background(disk.color)
            .pointerInput(
                disk.id,
                block = remember(onDragStart, onDragEnd, density, onUpdate) {
                    PointerInputEventHandler {
                        // A cancelled drag is treated as an ended one, so activeDragId is cleared
                        // and the disk starts falling again. Drag amounts come in pixels and are
                        // turned into Dp, because model positions are in Dp.
                        detectDragGestures(
                            onDragStart = { onDragStart() },
                            onDragEnd = { onDragEnd() },
                            onDragCancel = { onDragEnd() },
                            onDrag = { change, dragAmount ->
                                change.consume()

                                var moveX = with(density) { dragAmount.x.toDp() }
                                var moveY = with(density) { dragAmount.y.toDp() }

                                onUpdate(moveX, moveY)
                            }
                        )
                    }
                }
            )
    )
}

@Composable
fun Basket(basket: BasketModel){
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp

    Column(
        Modifier
            .offset(x = basket.idx * (screenWidth / 4), y = screenHeight * 0.75f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painterResource(basket.resource),
            "Basket_${basket.color}",
            modifier = Modifier.size(screenWidth / 4)
        )
        Text(
            text = basket.score.toString(),

        )
    }
}

@Composable
fun GamePreview(){
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp

    // These are the same four ARGB values the baskets use, so a disk's color can only equal the
    // color of one basket.
    val colors = listOf(0xFFE53357, 0xFF0019D1, 0xFFBAA100, 0xFF06BA00)

    val baskets = remember { mutableStateListOf<BasketModel>() }

    var globalLives by remember { mutableIntStateOf(3) }

    // The baskets are added once, on first composition. lowerX and higherX split the width into
    // half-open quarters; on 400dp, blue covers [100dp, 200dp).
    LaunchedEffect(Unit) {
        baskets.add(BasketModel(0, Color(0xFFE53357), R.drawable.basket_red, 3, 0, 0.dp, (screenWidth / 4)))
        baskets.add(BasketModel(1, Color(0xFF0019D1), R.drawable.basket_blue, 3, 0, screenWidth / 4, 2 * (screenWidth / 4)))
        baskets.add(BasketModel(2, Color(0xFFBAA100), R.drawable.basket_yellow, 3, 0, 2 * (screenWidth / 4), 3 * (screenWidth / 4)))
        baskets.add(BasketModel(3, Color(0xFF06BA00), R.drawable.basket_green, 3, 0, 3 * (screenWidth / 4), screenWidth))
    }

    val disks = remember { mutableStateListOf<DiskModel>() }

    // This holds the id of the disk under the finger, or null when no disk is being dragged.
    var activeDragId = remember { mutableStateOf<Int?>(null) }

    // Ids only go up, so each disk has a distinct id to use as its key and for lookups.
    var nextId = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) {
        var timeToSpawn = 0L

        var globalLifes = 3

        while (globalLifes != 0) {
            val now = System.currentTimeMillis()
            // The gap between spawns is a random 500–1000 ms. timeToSpawn starts at 0, so the
            // first disk appears at once.
            if (now - timeToSpawn > (5..10).random() * 100) {
                // The x range keeps the whole disk on screen (0..325dp on a 400dp screen), and y =
                // -75dp starts it just above the top edge.
                disks.add(
                    DiskModel(
                        id = nextId.value++,
                        x = (0..(screenWidth.value.toInt() - ((screenWidth / 4) * 0.75f).value.toInt())).random().dp,
                        y = (((screenWidth / 4) * 0.75f).value.toInt() * -1).dp,
                        color = Color(colors.random()),
                        speed = (3..4).random().dp
                    )
                )
                timeToSpawn = now
            }

            for (index in disks.indices) {
                val disk = disks[index]
                // The dragged disk is not moved down, so the player's finger alone decides where
                // it goes.
                val isDraggedDisk = disk.id == activeDragId.value
                if (!isDraggedDisk) {
                    disks[index] = disk.copy(y = disk.y + disk.speed)
                }
            }

            // A disk counts as landed once its top passes 75% of the height minus 0.65 of a basket
            // width; on 400×800dp that is 600 − 65 = 535dp.
            var passedDisks : List<DiskModel> = disks.filter{ disk -> disk.y > screenHeight * 0.75f - (screenWidth / 4) * 0.65f}

            passedDisks.forEach{ disk ->
                var diskRadius = screenWidth / 4 * 0.75f / 2

                // diskRadius is half the disk diameter (37.5dp for a 75dp disk), which makes
                // centerX the disk's horizontal centre.
                var centerX = disk.x + diskRadius

                // The baskets are matched by the disk's center, and the ranges are half-open, so
                // at most one basket matches; for x = 130dp the center is 167.5dp, which is the
                // blue basket.
                var list = baskets.filter{ basket ->
                    (centerX >= basket.lowerX) && (centerX < basket.higherX)
                }

                if(list.size == 1){
                    var basket = list[0]

                    var idx = baskets.indexOfFirst{ b -> b.idx == basket.idx}

                    // A matching color adds one point, but only while that basket still has lives.
                    if(basket.color == disk.color){
                        if(basket.lives > 0) {
                            baskets[idx] = basket.copy(score = basket.score + 1)
                        }
                    }else{
                        var life = basket.lives - 1

                        // A wrong color costs one shared life, and the count never drops below
                        // zero.
                        if(globalLives > 0) globalLives -= 1

                        if(globalLives <= 0){
                            // Zeroing the loop's own counter ends the while loop after this pass,
                            // so no more disks spawn or fall.
                            globalLifes = 0
                        }

                        // A basket's lives stop at zero.
                        if(life >= 0) {
                            baskets[idx] = basket.copy(lives = life)

                            if(baskets.filter{ basket -> basket.lives == 0}.size == baskets.size){
                            }
                        }

                        
                    }
                }
            }

            // Every landed disk is removed, whether it scored, cost a life or fell between
            // baskets.
            disks.removeAll(passedDisks)

            delay(16)
        }
    }

    baskets.forEach{ basket ->
        Basket(basket)
    }

    disks.forEach { disk ->
        // Keyed by id, so a disk that lands and leaves the list does not hand another disk's
        // drag to the next one.
        key(disk.id) {
            Disk(
                disk = disk,
                onDragStart = {
                    activeDragId.value = disk.id
                },
                onDragEnd = {
                    activeDragId.value = null
                },
                onUpdate = { moveX, moveY ->
                    val index = disks.indexOfFirst { it.id == disk.id }
                    if (index != -1) {
                        val currentDisk = disks[index]

                        var newX = currentDisk.x + moveX

                        val diskWidth = ((screenWidth / 4) * 0.75f)

                        // Only x is clamped, to [0, width − diameter], so the disk stays fully
                        // visible from side to side. Vertical drags are not limited.
                        if (newX < 0.dp) {
                            newX = 0.dp
                        } else if (newX >= screenWidth - diskWidth) {
                            newX = screenWidth - diskWidth
                        }

                        disks[index] = currentDisk.copy(
                            x = newX,
                            y = currentDisk.y + moveY
                        )
                    }
                }
            )
        }
    }

    // The shared lives count is drawn near the bottom, starting at the horizontal middle of the
    // screen.
    Text(
        globalLives.toString(),

        modifier = Modifier
            .offset(screenWidth / 2, screenHeight * 0.95f),

        fontSize = 40.sp, fontWeight = FontWeight.Bold)
}
