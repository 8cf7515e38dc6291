package com.unity3d.ads.adplayer

import com.unity3d.ads.core.domain.scar.GmaEventData
import com.unity3d.scar.adapter.common.b_2

import q2.f_2

@OptIn(AdPlayerExperimentalScarApi::class)
internal class GmaEventFilterCollector<T>(private val downstream: f_2<b_2>) : f_2<T> {
    override suspend fun emit(value: T) {
        (value as GmaEventData).gmaEvent?.let {
            downstream.emit(it)
        }
    }
}
