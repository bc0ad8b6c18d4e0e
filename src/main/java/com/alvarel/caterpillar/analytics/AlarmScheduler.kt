/*
 * Takes an application Context, which it does not store as a property.
 */
package com.alvarel.caterpillar.analytics

import android.content.Context

class AlarmScheduler(
    applicationContext: Context
) {

}
