/*
 * Callback contract reporting that an event ended, with its result and a count.
 */
package com.misaza.kyleofgame

interface EventEnd {
    fun eventEnd(result: Int, count: Int)
}
