/*
 * Names the top-level screens the app root chooses between.
 */
package com.selderel.termio.ui

/** 5 个根门控状态。 */
enum class AppRootGate {
    SPLASH,
    NEVER_PAIRED,
    PAIR_SUCCESS,
    MAIN,
    BOOTSTRAP_ERROR,
}
