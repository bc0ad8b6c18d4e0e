/*
 * Feeds raw step-counter totals to CalnoVoServiceData and reads back the pair of the last total
 * and the day's steps from its stored data.
 */
package com.example.pedometer

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The day's steps from step-counter totals. */
@RunWith(RobolectricTestRunner::class)
class CalnoVoServiceDataTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun counts() = CalnoVoServiceData.getStepCounts(context).toList()

    @Test
    fun stepsAreCountedFromTheBaselineAndNeverGoBack() {
        CalnoVoServiceData.updateSteps(context, "updateService", 5000)
        assertEquals(listOf(5000, 0), counts())
        CalnoVoServiceData.updateSteps(context, "updateService", 5300)
        assertEquals(listOf(5300, 300), counts())
        // A total below the baseline (the phone restarted) adds nothing and becomes the baseline.
        CalnoVoServiceData.updateSteps(context, "updateService", 40)
        assertEquals(listOf(40, 300), counts())
        CalnoVoServiceData.updateSteps(context, "updateService", 100)
        // 100 - 40 = 60 is added to the 300 already counted.
        assertEquals(listOf(100, 360), counts())
    }

    @Test
    fun negativeTotalsAreRefusedAndStopRecordsNoSteps() {
        CalnoVoServiceData.updateSteps(context, "updateService", 800)
        // A negative total is refused with false and changes nothing.
        assertEquals(false, CalnoVoServiceData.updateSteps(context, "updateService", -5))
        assertEquals(listOf(800, 0), counts())

        // A stop command with -1 records the command name but no steps. The next update counts 900
        // - 800 = 100 from the kept baseline.
        CalnoVoServiceData.sendCommand(context, "stopService", -1)
        assertEquals("stopService", CalnoVoServiceData.loadData(context).serviceName)
        assertEquals(listOf(800, 0), counts())
        CalnoVoServiceData.sendCommand(context, "updateService", 900)
        assertEquals(listOf(900, 100), counts())
    }
}
