/*
 * Int extensions that pair a number with a unit, e.g. 16.dp.
 */
@file:JvmName("DimensionKt")

package com.ixroren.utils

val Int.dp get() = Dimension(this, DimensionUnit.dp)

val Int.px get() = Dimension(this, DimensionUnit.px)

val Int.sp get() = Dimension(this, DimensionUnit.sp)
