/*
 * Presents an upstream flow as a flow of the b_2 values taken from its GmaEventData elements.
 */
package com.unity3d.ads.adplayer

import com.unity3d.scar.adapter.common.b_2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@OptIn(AdPlayerExperimentalScarApi::class)
private class GmaEventMapFlow<T>(private val upstream: Flow<T>) : Flow<b_2> {
    override suspend fun collect(collector: FlowCollector<b_2>) {
        // Each collect call collects upstream anew through a fresh filter.
        upstream.collect(GmaEventFilterCollector(collector))
    }
}
