/*
 * Signals close requests by bumping a Compose-observed counter, so each call is a distinct change.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * 滑动区的命令式关闭控制器。
 *
 * 每次关闭请求都会递增 [closeRequest]，观察方据此收起露出的动作区。
 */
class SwipeActionController {

  /**
   * Starts at 0; only changes matter, not the value.
   */
  internal var closeRequest by mutableIntStateOf(0)

  /** 请求收起当前露出的动作区；重复调用时每次都会触发一次关闭。 */
  fun close() {
    closeRequest++
  }
}
