package com.zalraren.warrantydoc.ui.onboarding

import androidx.appcompat.app.AppCompatActivity

// PLACEHOLDER so the module compiles; the onboarding/login helper replaces this file.
class OnboardingActivity : AppCompatActivity()
