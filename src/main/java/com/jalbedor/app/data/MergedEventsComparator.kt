/*
 * Sorts audit events by occurredAt, newest first.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.AuditEvent

internal class MergedEventsComparator : Comparator<AuditEvent> {
    /**
     * Swapped arguments reverse compareValues, which also places null timestamps last.
     */
    override fun compare(a: AuditEvent, b: AuditEvent): Int =
        compareValues(b.occurredAt, a.occurredAt)
}
