/*
 * Rates motion by the share of moved samples and decides when to wake early.
 */
package com.ixdalio

object SleepMotionLogic {
    fun category(samples:Int,moved:Int)=when{
        samples<30->"unknown"; moved.toDouble()/samples>=.10->"active"
        moved.toDouble()/samples>=.025->"restless"; else->"quiet"}
    /**
     * Wake is allowed from minutes before latest until 10 s before it.
     */
    fun shouldWake(now:Long,latest:Long,minutes:Int,recent:List<String>)=
        minutes in 15..45 && now>=latest-minutes*60_000L && now<latest-10_000L &&
            recent.takeLast(2)==listOf("active","active")
}
