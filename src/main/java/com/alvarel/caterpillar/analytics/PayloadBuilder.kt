/*
 * Assembles one event's payload map from three Bundles, each converted by toMap and stored under
 * the keys dp, up and ep.
 */
package com.alvarel.caterpillar.analytics

import android.os.Bundle

class PayloadBuilder: SessionTransformer {
    object Factory {
        fun create(): PayloadBuilder {
            return PayloadBuilder()
        }
    }

    override fun buildPayload(
        userProps: Bundle,
        eventProps: Bundle,
        defaultParams: Bundle
    ): LinkedHashMap<String, Any> {
        // LinkedHashMap keeps the order dp, up, ep. Empty default or user bundles are left out,
        // while ep is always added, even when empty.
        return LinkedHashMap<String, Any>().apply {
            if (!defaultParams.isEmpty) {
                put("dp", defaultParams.toMap())
            }
            if (!userProps.isEmpty) {
                put("up", userProps.toMap())
            }
            put("ep", eventProps.toMap())
        }
    }
}
