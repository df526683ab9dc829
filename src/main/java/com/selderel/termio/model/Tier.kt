/*
 * Three tier constants, whose ordinals follow the declaration order FREE, PRO, MAX.
 */
package com.selderel.termio.model

enum class Tier { FREE, PRO, MAX }
