/*
 * Holds one onboarding screen's icon, title and description together.
 */
package com.xt.echoo.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardingPage(val icon: ImageVector, val title: String, val desc: String)
