/*
 * Immutable value record of one falling disk's position, colour and speed.
 */
package com.example.baskit

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class DiskModel(val id: Int, val x: Dp, val y: Dp, val color: Color, val speed: Dp)
