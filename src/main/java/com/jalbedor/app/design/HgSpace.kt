/*
 * Spacing steps from 2 to 32, as Int constants.
 */
package com.jalbedor.app.design

object HgSpace {
    const val xxs = 2
    const val xs = 4
    const val s = 8
    const val m = 12
    const val l = 16
    const val xl = 20
    const val xxl = 24
    const val xxxl = 32
}
