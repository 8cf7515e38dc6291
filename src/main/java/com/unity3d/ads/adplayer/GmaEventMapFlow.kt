package com.unity3d.ads.adplayer

import com.unity3d.scar.adapter.common.b_2

import q2.e_2
import q2.f_2

@OptIn(AdPlayerExperimentalScarApi::class)
private class GmaEventMapFlow<T>(private val upstream: e_2<T>) : e_2<b_2> {
    /**
     * Each call collects upstream anew; only non-null gmaEvent values reach collector.
     */
    override suspend fun collect(collector: f_2<b_2>) {
        upstream.collect(GmaEventFilterCollector(collector))
    }
}
