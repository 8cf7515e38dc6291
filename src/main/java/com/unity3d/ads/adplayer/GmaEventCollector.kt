/*
 * Forwards each collected b_2 value to the wrapped WebViewAdPlayer by calling sendGmaEvent, once
 * per value.
 */
package com.unity3d.ads.adplayer

import com.unity3d.scar.adapter.common.b_2

import kotlinx.coroutines.flow.FlowCollector

@OptIn(AdPlayerExperimentalScarApi::class)
private class GmaEventCollector(private val player: WebViewAdPlayer) : FlowCollector<b_2> {
    override suspend fun emit(value: b_2) {
        player.sendGmaEvent(value)
    }
}
