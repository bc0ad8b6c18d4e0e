/*
 * Keeps the pedometer's state in one private SharedPreferences file and turns raw step-counter
 * totals into a per-day count. Callers write through saveData, sendCommand and updateSteps, and
 * each of these also stores the command name the service acts on next. The service reads a
 * snapshot back with loadData. updateSteps keeps the last sensor total as a baseline and resets
 * the daily count when the calendar day changes.
 */
package com.example.pedometer

import android.content.Context
import android.util.Log
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

data class CalnoVoServiceData (
        val serviceName: String,
        val height: Double,
        val weight: Double,
        val target: Int,
        val dailySteps:Int,
        ) {

    companion object {
        /**
         * Compares day of year and year in the default time zone, so the same date in a different
         * year also counts as a new day.
         */
        private fun isNewDay(savedTime: Long): Boolean {
            val lastSavedTime = Calendar.getInstance().apply {
                timeInMillis = savedTime
            }
            val currentTime = Calendar.getInstance()

            return (lastSavedTime[Calendar.DAY_OF_YEAR] != currentTime[Calendar.DAY_OF_YEAR]
                    || lastSavedTime[Calendar.YEAR] != currentTime[Calendar.YEAR])
        }

        fun checkPendingSteps(context: Context): Boolean {
            val sp = context.getSharedPreferences("walk_city_service_data_prefs", Context.MODE_PRIVATE)
            val pendingSteps = sp.getInt("walk_city_init_total_steps", 0)
            // Passing the stored total back in adds 0 steps on the same day or resets the count on
            // a new day; the result says whether a reset happened.
            if (pendingSteps == 0) return false

            return updateSteps(context, "checkService", pendingSteps)
        }

        fun updateSteps(context: Context, serviceName: String, initTotalSteps: Int): Boolean {
            if(initTotalSteps < 0) return false

            val sp = context.getSharedPreferences("walk_city_service_data_prefs", Context.MODE_PRIVATE)
            // On the first call, both defaults make the reading its own baseline and the saved
            // date now, so it counts 0 steps.
            val oldTotalSteps = sp.getInt("walk_city_init_total_steps", initTotalSteps)
            var dailySteps = sp.getInt("walk_city_daily_steps", 0)
            val isNewDay = isNewDay(sp.getLong("walk_city_saved_date", System.currentTimeMillis()))
            val newInitTotalSteps: Int
            if(isNewDay) {
                newInitTotalSteps = initTotalSteps
                dailySteps = 0
            } else{
                newInitTotalSteps = oldTotalSteps
            }
            // On a new day the reading becomes the baseline and counts 0. The min keeps the delta
            // non-negative: baseline 5000, reading 5120 and daily 300 give 420, while a counter
            // that restarts at 40 adds 0 and sets 40 as the new baseline.
            val dailyDelta = initTotalSteps - min(newInitTotalSteps, initTotalSteps)
            val newDailySteps = max(dailySteps, 0) + dailyDelta

            Log.d("updateData2", newDailySteps.toString())
            sp.edit().apply {
                putString("walk_city_service_name", serviceName)
                putInt("walk_city_daily_steps", newDailySteps)
                putInt("walk_city_init_total_steps", initTotalSteps)
                putLong("walk_city_saved_date", System.currentTimeMillis())
                // commit writes synchronously, so a loadData right after, as in the service's
                // refresh, sees these values.
                commit()
            }

            return isNewDay
        }

        // Records serviceName as the service's next action; a non-negative total is recorded
        // through updateSteps as well, while -1 records no steps.
        fun sendCommand(context: Context, serviceName: String, steps: Int) {
            if (steps >= 0) {
                updateSteps(context, serviceName, steps)
                return
            }
            context.getSharedPreferences("walk_city_service_data_prefs", Context.MODE_PRIVATE)
                .edit().putString("walk_city_service_name", serviceName).commit()
        }

        fun saveData(context: Context, data: Map<*, *>?, serviceName: String) {
            val sp = context.getSharedPreferences("walk_city_service_data_prefs", Context.MODE_PRIVATE)

            // Non-String height or weight becomes null, and putString with null removes the key,
            // so loadData falls back to 0; a target that is not an Int is stored as 10000.
            val height = data?.get("height") as? String
            val weight = data?.get("weight") as? String
            val target = data?.get("target") as? Int ?: 10_000

            sp.edit().apply {
                putString("walk_city_service_name", serviceName)
                putString("walk_city_data_height", height)
                putString("walk_city_data_weight", weight)
                putInt("walk_city_data_target", target)
                commit()
            }

        }


        fun loadData(context: Context): CalnoVoServiceData {
            val sp = context.getSharedPreferences("walk_city_service_data_prefs", Context.MODE_PRIVATE)

            val serviceName = sp.getString("walk_city_service_name", null) ?: ""
            val height = sp.getString("walk_city_data_height", null) ?: "0"
            val weight = sp.getString("walk_city_data_weight", null) ?: "0"
            val target = sp.getInt("walk_city_data_target", 10_000)
            val dailySteps = sp.getInt("walk_city_daily_steps", 0)


            return CalnoVoServiceData(serviceName, height.toDouble(), weight.toDouble(), target, dailySteps);
        }
        
        
        fun getStepCounts(context: Context): IntArray {
            val sp = context.getSharedPreferences("walk_city_service_data_prefs", Context.MODE_PRIVATE)

            val initSteps = sp.getInt("walk_city_init_total_steps", 0)
            val dailySteps = sp.getInt("walk_city_daily_steps", 0)

            // Index 0 holds the last sensor total and index 1 today's count; each is 0 when
            // nothing is stored.
            return intArrayOf(initSteps, dailySteps)
        }


    }

}
