package com.jalbedor.app.data

/** 字块：`toolName@blockedBy: reason` */
internal object HgBlockedNoteLine : (org.json.JSONObject) -> CharSequence {
    /**
     * Separators are always printed, so empty fields leave a bare "@" or ": ".
     */
    override fun invoke(it: org.json.JSONObject): CharSequence =
        "${Jsons.str(it.opt("toolName"))}@${Jsons.str(it.opt("blockedBy"))}: ${Jsons.str(it.opt("reason"))}"
}
