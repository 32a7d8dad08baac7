/*
 * Runs a route request through jump strategies taken from one priority queue. Each entry point
 * seeds the queue with its own strategy and polls in priority order until a handler returns true
 * or the queue runs dry. It then clears whatever is left, so the next call starts with an empty
 * queue.
 */
package com.sylelix.ostitch.pagerouter

import com.sylelix.ostitch.pagerouter.base.JumpStrategy
import com.sylelix.ostitch.pagerouter.stragety.InnerCommonStrategy
import com.sylelix.ostitch.pagerouter.stragety.InnerDialogFragmentStrategy
import com.sylelix.ostitch.pagerouter.stragety.InnerServiceStrategy
import java.util.PriorityQueue

object UriManager {

    private const val TAG = "UriManager"

    /**
     * Shared by all three entry points and holds entries only for the duration of one run.
     */
    private val jumpStrategyQueue = PriorityQueue<JumpStrategy>()

    @JvmStatic
    fun startUri(request: UriRequest) {
        jumpStrategyQueue.add(InnerCommonStrategy())
        while (jumpStrategyQueue.isNotEmpty()) {
            if (jumpStrategyQueue.poll()?.handler(request) == true) {
                break
            }
        }
        jumpStrategyQueue.clear()
    }

    fun startService(request: UriRequest) {
        jumpStrategyQueue.add(InnerServiceStrategy())
        while (jumpStrategyQueue.isNotEmpty()) {
            if (jumpStrategyQueue.poll()?.handler(request) == true) {
                break
            }
        }
        jumpStrategyQueue.clear()
    }

    fun startDialogFragment(request: UriRequest) {
        jumpStrategyQueue.add(InnerDialogFragmentStrategy())
        while (jumpStrategyQueue.isNotEmpty()) {
            if (jumpStrategyQueue.poll()?.handler(request) == true) {
                break
            }
        }
        jumpStrategyQueue.clear()
    }
}
