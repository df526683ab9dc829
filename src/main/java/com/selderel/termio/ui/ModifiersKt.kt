@file:JvmName("ModifiersKt")

package com.selderel.termio.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** 以稳定 id 直接设置 testTag。 */
fun Modifier.testTagId(id: String): Modifier = testTag(id)
