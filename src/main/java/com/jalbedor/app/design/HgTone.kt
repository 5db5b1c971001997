/*
 * Named tones; each non-neutral one matches an HgPalette color group.
 */
package com.jalbedor.app.design

enum class HgTone { neutral, accent, success, warning, danger, info }
