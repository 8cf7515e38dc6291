/*
 * Returns true only when the event equals ScarEvent.Show.
 */
package com.unity3d.ads.adplayer

import com.unity3d.ads.core.data.model.ScarEvent

private suspend fun isShowEvent(event: ScarEvent) = event == ScarEvent.Show
