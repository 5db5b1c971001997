package com.jalbedor.app.design

/** 按钮样式 */
enum class HgButtonKind { primary, secondary, ghost, destructive }
