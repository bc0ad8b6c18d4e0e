package com.example.pedometer

import app.calnovo.plugin.R

/** Notification layouts of the step service. */
object Layouts {
    const val compact = R.layout.compact
    const val full = R.layout.full
}

/** Views of the notification layouts. */
object Ids {
    const val dailySteps = R.id.dailySteps
    const val calories = R.id.calories
    const val progress = R.id.progress
}

/** Drawables of the step service. */
object Drawables {
    const val icon = R.drawable.icon
}
