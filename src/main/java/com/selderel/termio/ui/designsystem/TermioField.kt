/*
 * Renders a single-line text input for the termio design system. It draws a rounded, sunken row
 * holding an optional warning icon and a BasicTextField, followed by an optional caption line.
 * Focus is kept in local state that the text field's onFocusChanged callback updates. That state
 * and errorText together choose the border's target color and width, and the color change animates
 * over 150 ms. errorText takes precedence over focus and over supportingText, while readOnly fades
 * the whole column and disables editing.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * termio 输入控件 `TermioField`。
 * 外观：`bgSunken` 底 · `borderSoft` 1dp 边（聚焦变 `accent`，
 * 错误变 `statusErr` 1.5dp 边 + ⚠图标）· 占位文本用 `fgPlaceholder`。
 */
@Composable
fun TermioField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    supportingText: String? = null,
    errorText: String? = null,
    readOnly: Boolean = false,
    isPassword: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    height: Dp? = null,
) {
    // Held per call site via remember and starting false; only the onFocusChanged callback below
    // writes it, so the border reacts once the field actually gains or loses focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(TermioRadius.sm)

    val accent = TermioTokens.accent
    val statusErr = TermioTokens.statusErr
    val lineSoft = TermioTokens.borderSoft
    val surfaceSunken = TermioTokens.bgSunken
    val fgPrimary = TermioTokens.fgPrimary
    val fgPlaceholder = TermioTokens.fgPlaceholder
    val fgMuted = TermioTokens.fgSecondary

    // An error wins even while focused: errorText = "bad" with focused = true targets statusErr,
    // not accent. Only the color eases over 150 ms; the border width below switches at once.
    val borderColor by animateColorAsState(
        targetValue = when {
            errorText != null -> statusErr
            focused -> accent
            else -> lineSoft
        },
        animationSpec = tween(durationMillis = 150),
        label = "field-border",
    )

    // readOnly dims everything in the column, caption included, to 38% opacity.
    Column(
        modifier = modifier.alpha(if (readOnly) 0.38f else 1f),
    ) {
        // clip precedes background so the sunken fill follows the rounded corners; with height
        // null the row sizes to its content plus padding, and the border is 1.5dp when in error or
        // focused, otherwise 1dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (height != null) Modifier.height(height) else Modifier)
                .clip(shape)
                .background(surfaceSunken)
                .border(
                    width = if (errorText != null || focused) 1.5.dp else 1.dp,
                    color = borderColor,
                    shape = shape,
                )
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so the error message itself is carried only by
            // the caption text below.
            if (errorText != null) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = TermioSpacing.xs)
                        .height(16.dp),
                    tint = statusErr,
                )
            }

            // textModifier is applied after fillMaxWidth, and onFocusChanged comes last so this
            // field's focus feeds the border state; enabled is false when readOnly, so the field
            // cannot be edited.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(textModifier)
                    .onFocusChanged { focused = it.isFocused },
                enabled = !readOnly,
                textStyle = TermioType.body.copy(color = fgPrimary),
                keyboardOptions = if (isPassword) {
                    // Password mode overrides only keyboardType on the caller's options, keeping
                    // their other settings such as imeAction, while PasswordVisualTransformation
                    // masks the shown characters.
                    keyboardOptions.copy(keyboardType = KeyboardType.Password)
                } else {
                    keyboardOptions
                },
                singleLine = true,
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(accent),
                decorationBox = { innerTextField ->
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits under innerTextField in the same Box and shows only
                        // while value is empty, whether or not the field is focused.
                        if (value.isEmpty()) {
                            Text(text = placeholder, style = TermioType.body.copy(color = fgPlaceholder))
                        }
                        innerTextField()
                    }
                },
            )
        }

        // errorText replaces supportingText when both are set: supportingText "8+ chars" with
        // errorText "Too short" shows "Too short" in statusErr, while supportingText alone shows
        // in fgSecondary.
        val supporting = errorText ?: supportingText
        if (supporting != null) {
            Spacer(modifier = Modifier.height(TermioSpacing.xs))
            Text(
                text = supporting,
                style = TermioType.caption.copy(color = if (errorText != null) statusErr else fgMuted),
            )
        }
    }
}
