/*
 * User roles, each pairing a stored raw string with a display label.
 */
package com.jalbedor.app.model

enum class UserRole(val raw: String, val label: String) {
    merchant("merchant", "商家用户"),
    `operator`("operator", "运营投手"),
    admin("admin", "系统管理员");

    companion object {
        /**
         * Any raw string matching no entry maps to merchant.
         */
        fun from(raw: String) = entries.firstOrNull { it.raw == raw } ?: merchant
    }
}
