/*
 * Three display emphases a phone setup step can carry.
 */
package com.selderel.termio.ui.onboarding

enum class PhoneSetupEmphasis { COMPLETED, CURRENT, UPCOMING }
