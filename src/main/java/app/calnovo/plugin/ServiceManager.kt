package app.calnovo.plugin

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.pedometer.CalnoVoEventHolder
import com.example.pedometer.CalnoVoService
import com.example.pedometer.CalnoVoServiceData

class ServiceManager
{
    fun isServiceRunning(context: Context): Boolean {
        return CalnoVoServiceData.checkDifferentDay(context)
    }
    fun getStepData(context: Context): IntArray {
        return CalnoVoServiceData.loadStepData(context)
    }

    fun startService(mContext: Context, arguments: Any) {

        if(CalnoVoService.isRunning()) {
            return
        }

        val intent = Intent(mContext, CalnoVoService::class.java)
        CalnoVoServiceData.saveArguments(mContext, arguments as? Map<*, *>, "startService")
        ContextCompat.startForegroundService(mContext, intent)
    }

    fun stopService(context: Context) {
        if(!CalnoVoService.isRunning()) {
            return
        }
        CalnoVoServiceData.sendCommand(context, "stopService", -1)
        CalnoVoEventHolder.clearEvents()
    }
    fun updateUserInfo(mContext: Context, arguments: Any) {
        if(!CalnoVoService.isRunning()) {
            return
        }
        CalnoVoServiceData.saveArguments(mContext, arguments as? Map<*, *>, "updateUserInfo")
        CalnoVoEventHolder.clearEvents()
    }
}
