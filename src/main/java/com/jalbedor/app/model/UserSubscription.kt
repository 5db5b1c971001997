/*
 * A user's subscription record, with start and end kept as strings.
 */
package com.jalbedor.app.model

data class UserSubscription(
    val id: String,
    val userId: String,
    val plan: String,
    val status: String,
    val startsAt: String,
    val endsAt: String,
    val price: Double
) {
    /**
     * Recomputed on every read through MembershipPlan.label.
     */
    val planLabel: String get() = MembershipPlan.label(plan)
}
