@file:JvmName("BoardContentStateKt")

package com.selderel.termio.ui.board

/** 尚未加载过、队列为空且正在加载时显示加载占位，否则显示内容。 */
fun boardContentState(hasTasks: Boolean, loading: Boolean, hasLoadedOnce: Boolean): BoardContentState =
    if (!hasTasks && loading && !hasLoadedOnce) BoardContentState.LOADING else BoardContentState.CONTENT
