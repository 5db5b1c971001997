/*
 * Renders a plan record as a short id-and-state note line.
 */
package com.jalbedor.app.data

/** 字块：`id: state` */
internal object HgIdStateNoteLine : (org.json.JSONObject) -> CharSequence {
    override fun invoke(plan: org.json.JSONObject): CharSequence =
        "${Jsons.str(plan.opt("id"))}: ${Jsons.str(plan.opt("state"))}"
}
