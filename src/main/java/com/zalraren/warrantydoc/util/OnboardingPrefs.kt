package com.zalraren.warrantydoc.util

private const val KEY_ONBOARDING_COMPLETED = "is_onboarding_completed"

object OnboardingPrefs {

    /** A missing key reads as false, so a fresh install shows onboarding. */
    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_ONBOARDING_COMPLETED, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_ONBOARDING_COMPLETED, true)
    }
}
