/*
 * Defines the seven loop stages in a fixed order, each with a raw key, a display label and a step
 * index from 0 to 6.
 */
package com.jalbedor.app.model

enum class LoopStage(
    val raw: String, val label: String, val stepIndex: Int,
) {
    observe("observe", "数据观察", 0),
    diagnose("diagnose", "问题诊断", 1),
    propose("propose", "生成决策", 2),
    approve("approve", "护栏审批", 3),
    execute("execute", "执行写入", 4),
    verify("verify", "写后验证", 5),
    sleep("sleep", "周期休眠", 6);

    companion object {
        /**
         * Any unrecognised raw value maps to observe.
         */
        fun from(raw: String) = entries.firstOrNull { it.raw == raw } ?: observe
    }
}
