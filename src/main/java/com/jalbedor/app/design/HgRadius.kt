/*
 * Corner radius steps, small to large, as Int constants.
 */
package com.jalbedor.app.design

object HgRadius {
    const val s = 7
    const val m = 11
    const val l = 14
}
