/*
 * Runs only the local factory when demo or debug-mock mode is on, otherwise only the live one.
 */
package com.selderel.termio.di

internal fun <T> selectRuntimeDependency(
  localOnly: Boolean,
  local: () -> T,
  live: () -> T,
): T = if (localOnly) local() else live()

internal fun runtimeIsLocalOnly(demoMode: Boolean, debugMock: Boolean): Boolean =
  demoMode || debugMock
