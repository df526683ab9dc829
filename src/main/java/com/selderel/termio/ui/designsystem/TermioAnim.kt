package com.selderel.termio.ui.designsystem

/**
 * 转场与折叠动效时长（毫秒）。
 */
internal object TermioAnim {
  /** 快速微动效，适合轻量状态反馈与小面积局部变化。 */
  const val quickMs: Int = 150

  /** 常规默认过渡。 */
  const val normalMs: Int = 250

  /** 略柔和的结构切换。 */
  const val smoothMs: Int = 350

  /** 慢速强调转场。 */
  const val slowMs: Int = 400

  /** Hero / 首屏级动画节奏。 */
  const val heroMs: Int = 550
}
