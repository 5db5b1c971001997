/*
 * Builds a DesktopSnapshot by fetching agents, strategies, notifications and events concurrently,
 * then mapping them together with the user and me objects. Agents are required, while the other
 * three lists fall back to empty when their response is not a JSON array.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.ConnectionStatus
import com.jalbedor.app.model.DesktopSnapshot
import com.jalbedor.app.model.UserRole

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.buildSnapshot(user: JSONObject, me: JSONObject, userId: String): DesktopSnapshot = coroutineScope {
    // All four requests start before any await, so they run in parallel within coroutineScope.
    val agentsTask = async { loadAgents() }
    val strategiesTask = async { loadStrategies() }
    val notificationsTask = async { loadNotifications() }
    val eventsTask = async { loadEvents() }
    // A null or non-array agent response aborts the whole snapshot with ApiException.
    val agentRows = (agentsTask.await() as? JSONArray) ?: throw ApiException("投放 Agent 数据无效")
    val strategyRows = (strategiesTask.await() as? JSONArray) ?: JSONArray()
    val notificationRows = (notificationsTask.await() as? JSONArray) ?: JSONArray()
    val eventRows = (eventsTask.await() as? JSONArray) ?: JSONArray()

    val strategies = jsonObjects(strategyRows).map { mapStrategy(it, userId) }
    // Strategies are mapped first because every agent mapping receives the full strategy list.
    val agents = jsonObjects(agentRows).map { mapAgent(it, strategies) }

    val rawNotifications = jsonObjects(notificationRows)
    val rawEvents = jsonObjects(eventRows)

    // Unread count includes every notification whose read flag is not exactly true, so a missing
    // flag counts as unread.
    DesktopSnapshot(
        role = UserRole.from(Jsons.str(user.opt("role"))),
        userName = Jsons.str(user.opt("name")),
        connections = ConnectionStatus(),
        agents = agents,
        strategies = strategies,
        events = mergedEvents(rawNotifications, rawEvents),
        unreadMessages = rawNotifications.count { Jsons.bool(it.opt("read")) != true },
        officialApi = mapOfficial(me.optJSONObject("qianchuanOfficialApi")),
        modelProviders = mapProviders(me.optJSONArray("modelProviders")),
        userSubscription = mapSubscription(me.optJSONArray("subscriptions"), userId),
    )
}
