/*
 * The phone setup view is either a sign-in prompt or a list of steps.
 */
package com.selderel.termio.ui.onboarding

sealed class PhoneSetupScreen {
    data object SignIn : PhoneSetupScreen()

    data class Steps(val steps: List<PhoneSetupStep>) : PhoneSetupScreen()
}
