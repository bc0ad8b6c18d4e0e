/*
 * Drives the pedometer service. A start saves the arguments and launches it as a foreground
 * service, while stops and user-info updates are sent only while it is running and are followed by
 * CalnoVoEventHolder.notifyEvents. Step counts and the day check are passed through from
 * CalnoVoServiceData.
 */
package app.calnovo.plugin

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.pedometer.CalnoVoEventHolder
import com.example.pedometer.CalnoVoService
import com.example.pedometer.CalnoVoServiceData

class ServiceManager
{
    fun isDifferentDay(context: Context): Boolean {
        return CalnoVoServiceData.checkPendingSteps(context)
    }
    fun getStepData(context: Context): IntArray {
        return CalnoVoServiceData.getStepCounts(context)
    }

    fun startService(mContext: Context, arguments: Any) {

        // Starting while the service is already running does nothing, so the new arguments are not
        // saved.
        if(CalnoVoService.running) {
            return
        }

        val intent = Intent(mContext, CalnoVoService::class.java)
        // Arguments that are not a Map reach saveData as null.
        CalnoVoServiceData.saveData(mContext, arguments as? Map<*, *>, "startService")
        ContextCompat.startForegroundService(mContext, intent)
    }

    fun stopService(context: Context) {
        // Stopping a service that is not running does nothing.
        if(!CalnoVoService.running) {
            return
        }
        CalnoVoServiceData.sendCommand(context, "stopService", -1)
        CalnoVoEventHolder.notifyEvents()
    }
    fun updateUserInfo(mContext: Context, arguments: Any) {
        // Updates sent while the service is stopped are dropped, not saved for a later start.
        if(!CalnoVoService.running) {
            return
        }
        CalnoVoServiceData.saveData(mContext, arguments as? Map<*, *>, "updateUserInfo")
        CalnoVoEventHolder.notifyEvents()
    }
}
