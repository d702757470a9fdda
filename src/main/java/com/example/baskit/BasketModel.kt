/*
 * Plain value record of one basket's colour, resource, lives, score and horizontal span.
 */
package com.example.baskit

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class BasketModel(
    val idx: Int,
    val color: Color,
    val resource: Int,
    val lives: Int,
    val score: Int,
    val lowerX: Dp,
    val higherX: Dp
)
