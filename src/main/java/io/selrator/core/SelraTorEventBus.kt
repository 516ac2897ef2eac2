/*
 * The one in-process bus that modules share: emit delivers an event to the handlers subscribed to
 * its type and to those subscribed to "*".
 */
package io.selrator.core

import java.util.concurrent.CopyOnWriteArrayList

object SelraTorEventBus {
    class Event(val type: String, val properties: Map<String, Any?>)

    private val subscribers = CopyOnWriteArrayList<Pair<String, (Event) -> Unit>>()

    fun subscribe(type: String, handler: (Event) -> Unit) {
        subscribers.add(type to handler)
    }

    fun emit(type: String, properties: Map<String, Any?>) {
        val event = Event(type, properties)
        for ((subscribed, handler) in subscribers) {
            if (subscribed == "*" || subscribed == type) handler(event)
        }
    }
}
