package com.example.pedometer

class CalnoVoEventHolder {
    companion object {
        private var events: CalnoVoEvents? = null

        fun registerEvents(events: CalnoVoEvents?) {
            // Holds a single listener; a later registration replaces the earlier one.
            this.events = events
        }

        fun notifyEvents() {
            // Does nothing while no live service is registered.
            events?.refresh()
        }
    }
}
