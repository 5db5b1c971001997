/*
 * Renders one blocked-tool record as a single note line, usable wherever a JSONObject-to-text
 * function is expected.
 */
package com.jalbedor.app.data

/** 字块：`toolName@blockedBy: reason` */
internal object HgBlockedNoteLine : (org.json.JSONObject) -> CharSequence {
    override fun invoke(record: org.json.JSONObject): CharSequence =
        "${Jsons.str(record.opt("toolName"))}@${Jsons.str(record.opt("blockedBy"))}: ${Jsons.str(record.opt("reason"))}"
}
