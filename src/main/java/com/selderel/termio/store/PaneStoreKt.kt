/*
 * Sets the JVM facade class name to PaneStoreKt and declares a file-private TAG string constant.
 */
@file:JvmName("PaneStoreKt")

package com.selderel.termio.store

private const val TAG = "PaneStore"
