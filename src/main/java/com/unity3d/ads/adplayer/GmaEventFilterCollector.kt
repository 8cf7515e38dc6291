/*
 * Unwraps GmaEventData elements and forwards their non-null gmaEvent to the downstream b_2
 * collector.
 */
package com.unity3d.ads.adplayer

import com.unity3d.ads.core.domain.scar.GmaEventData
import com.unity3d.scar.adapter.common.b_2

import kotlinx.coroutines.flow.FlowCollector

@OptIn(AdPlayerExperimentalScarApi::class)
internal class GmaEventFilterCollector<T>(private val downstream: FlowCollector<b_2>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as GmaEventData).gmaEvent?.let {
            downstream.emit(it)
        }
    }
}
