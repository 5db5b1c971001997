/*
 * Coerces loosely typed JSON values, which may arrive already decoded or serialized once as
 * strings, into Kotlin values and org.json containers. Failures return null, empty strings or
 * empty lists instead of throwing. Callers chain these helpers: obj or arr to open a container,
 * objects or childObjects to walk it, then str, dbl, int, bool or date to read the leaves. The
 * object holds no state.
 */
package com.jalbedor.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 松散解析：字段可能是已解码的 object/array，也可能是序列化过一层的 string。
 * 这里集中处理两种形态，对外只给模型。
 */
object Jsons {

    /** JSONObject | 序列化 object 字符串 → JSONObject，否则 null。*/
    fun obj(value: Any?): JSONObject? = when {
        // The JSONObject.NULL sentinel is treated the same as a Kotlin null.
        value == null || value == JSONObject.NULL -> null
        value is JSONObject -> value
        // Only text that starts with "{" after trimming is parsed; malformed text becomes null
        // through runCatching.
        value is String -> value.trim().takeIf { it.startsWith("{") }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        else -> null
    }

    /** JSONArray | 序列化 array 字符串 → JSONArray，否则 null。*/
    fun arr(value: Any?): JSONArray? = when {
        value is JSONArray -> value
        value is String -> value.trim().takeIf { it.startsWith("[") }
            ?.let { runCatching { JSONArray(it) }.getOrNull() }
        else -> null
    }

    fun str(value: Any?): String = when (value) {
        // Booleans become an empty string, not "true" or "false".
        null, JSONObject.NULL, is Boolean -> ""
        is Number -> {
            val number = value.toDouble()
            // 有限整数值且量级不大时按整数输出
            if (number.isFinite() && number == Math.rint(number) && Math.abs(number) < 1E15)
                number.toLong().toString()
            else value.toString()
        }
        else -> value.toString()
    }

    fun dbl(value: Any?): Double? = when (value) {
        null, JSONObject.NULL, is Boolean -> null
        is Number -> value.toDouble().takeIf { it.isFinite() }
        is String -> value.toDoubleOrNull()
        else -> null
    }

    /**
     * toInt truncates toward zero, so 9.7 becomes 9 and "-2.5" becomes -2; missing or non-numeric
     * input gives 0.
     */
    fun int(value: Any?): Int = dbl(value)?.toInt() ?: 0
    /**
     * Only a real Boolean counts; the string "true" yields null.
     */
    fun bool(value: Any?): Boolean? = value as? Boolean

    /** 以 0001- 开头的零值日期视为空串。*/
    fun date(value: Any?): String {
        val text = str(value)
        return if (text.startsWith("0001-")) "" else text
    }

    /** []string | 逗号/中文逗号串 → 列表。*/
    fun strings(value: Any?): List<String> = ids(value)

    /** JSONArray / 逗号串 / 集合 → 非空字符串列表。*/
    fun ids(value: Any?): List<String> = when (value) {
        is JSONArray -> (0 until value.length())
            .map { str(value.opt(it)) }.filter { it.isNotEmpty() }
        is String -> value.split(',', '，', '\n')
            .map { it.trim() }.filter { it.isNotEmpty() }
        is Collection<*> -> value.map { str(it) }.filter { it.isNotEmpty() }
        else -> emptyList()
    }

    /** JSONArray 安全遍历成 object 列表（稀疏位跳过）。*/
    fun objects(value: Any?): List<JSONObject> {
        // Only a decoded JSONArray is walked; a serialized array string gives an empty list here,
        // unlike arr.
        val array = value as? JSONArray ?: return emptyList()
        // optJSONObject returns null for non-object elements, and mapNotNull drops them.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /** object 内嵌套 object 的值。*/
    fun childObjects(value: JSONObject?): List<JSONObject> {
        value ?: return emptyList()
        val result = mutableListOf<JSONObject>()
        for (key in value.keys()) {
            (value.opt(key) as? JSONObject)?.let { result.add(it) }
        }
        return result
    }

    /** object → map[string]double；非法项跳过不伪造，空则 null。*/
    fun numericMap(value: Any?): Map<String, Double>? {
        val objectValue = obj(value) ?: return null
        val map = LinkedHashMap<String, Double>()
        // Entries that are not numeric are skipped, not replaced with 0.
        for (key in objectValue.keys()) dbl(objectValue.opt(key))?.let { map[key] = it }
        // An object with no numeric entries, such as {"a":"x"}, gives null.
        return map.takeIf { it.isNotEmpty() }
    }

    /** 保留原文的字符串槽：string 原样、object/array 取序列化、空 → null。*/
    fun text(value: Any?): String? = when (value) {
        // Numbers and booleans also map to null, since only string-like slots are kept.
        null, JSONObject.NULL -> null
        is JSONObject, is JSONArray -> value.toString()
        is String -> value
        else -> null
    }

    /**
     * JSONObject.put rejects NaN or infinite doubles with a JSONException, and the annotation
     * declares this for Java callers.
     */
    @Throws(JSONException::class)
    fun putMap(target: JSONObject, key: String, values: Map<String, Double>) {
        val inner = JSONObject()
        for ((name, number) in values) inner.put(name, number)
        target.put(key, inner)
    }
}
