/*
 * Two message kinds; ERROR lengthens a snackbar's auto-dismiss time to 5 seconds.
 */
package com.selderel.termio.ui.designsystem

enum class TermioSnackbarKind { SUCCESS, ERROR }
