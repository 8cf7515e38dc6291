/*
 * When invoked, emits a DisplayReady message for the player's opportunity on the displayMessages
 * flow shared at class level.
 */
package com.unity3d.ads.adplayer

internal class ShowDisplayReadyAction(
    private val player: AndroidFullscreenWebViewAdPlayer,
    private val showOptions: ShowOptions,
) {
    suspend operator fun invoke() {
        AndroidFullscreenWebViewAdPlayer.displayMessages.emit(
            DisplayMessage.DisplayReady(
                player.opportunityId,
                (showOptions as AndroidShowOptions).unityAdsShowOptions,
            )
        )
    }
}
