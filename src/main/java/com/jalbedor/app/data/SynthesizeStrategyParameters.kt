/*
 * Calls the parameter synthesis endpoint for ApiClient and turns the reply into a
 * SynthesizeResult. It blocks the thread and allows up to 180 seconds through request, so it
 * relies on the member synthesizeStrategyParameters to run it inside io. Every failure is turned
 * into a result whose rationale holds the error text.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.model.SynthesizeResult
import org.json.JSONArray
import org.json.JSONObject

internal fun ApiClient.synthesizeStrategyParameters(
    mode: StrategyMode,
    scene: SceneType,
    goal: String,
    idea: String,
    toolAllowlist: List<String>,
    provider: String,
    model: String
): SynthesizeResult {
    val payload = JSONObject()
        .put("mode", mode.raw)
        .put("scene", scene.raw)
        .put("goal", goal)
        .put("humanIdea", idea)
        .put("toolAllowlist", JSONArray(toolAllowlist))
    // A blank provider or model is left out of the body: put with a null value removes the key.
    payload.put("provider", provider.ifBlank { null })
    payload.put("model", model.ifBlank { null })
    return try {
        val body = request("/api/v2/strategies/synthesize-parameters", "POST", payload, 180) as? JSONObject
            ?: JSONObject()
        var rationale = rationaleText(body.opt("rationale"))
        val parseError = Jsons.str(body.opt("parseError"))
        // A parse error is appended to the rationale: rationale "A" with parseError "B" gives
        // "A（B）", and parseError alone gives "B".
        if (parseError.isNotEmpty()) {
            rationale = if (rationale.isEmpty()) parseError else "$rationale（$parseError）"
        }
        // With neither a rationale nor a parse error, a fixed success text is shown.
        if (rationale.isEmpty()) rationale = "AI 已梳理策略动作与参数"
        SynthesizeResult(
            rationale = rationale,
            parameters = Jsons.numericMap(body.opt("parameterValues")).orEmpty(),
            ir = mapStrategyIR(body.opt("strategyIR"))
        )
    } catch (error: Exception) {
        SynthesizeResult(error.message ?: "生成失败", emptyMap(), null)
    }
}
