package com.example.pedometer

/** What the running step service takes from outside: a step-counter total, and a refresh. */
interface CalnoVoEvents {
    fun setSteps(value: Int)
    fun refresh()
}
