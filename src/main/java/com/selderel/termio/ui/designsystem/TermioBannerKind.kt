/*
 * Four banner levels, declared in order from neutral to error.
 */
package com.selderel.termio.ui.designsystem

/** Term.io 状态横幅的语义档位。 */
enum class TermioBannerKind {
  NEUTRAL,
  INFO,
  WARN,
  ERROR,
}
