package com.jalbedor.app.data

/** 字块：`kind: planId state platformStatus raceStage` */
internal object HgPlanNoteLine : (org.json.JSONObject) -> CharSequence {
    override fun invoke(it: org.json.JSONObject): CharSequence {
        val k = Jsons.str(it.opt("kind"))
        // Only planId gets a placeholder, so an empty id prints as "pending".
        val id = Jsons.str(it.opt("planId")).ifEmpty { "pending" }
        val st = Jsons.str(it.opt("state"))
        val ps = Jsons.str(it.opt("platformStatus"))
        val rs = Jsons.str(it.opt("raceStage"))
        // Other empty fields still leave their separating spaces.
        return "$k: $id $st $ps $rs"
    }
}
