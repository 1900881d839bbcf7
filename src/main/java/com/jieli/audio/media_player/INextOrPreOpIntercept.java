package com.jieli.audio.media_player;

/**
 * Asked before next / previous; returning true takes the operation over from the player.
 */
public interface INextOrPreOpIntercept {
    /**
     * Return false to let the player move to the next track itself.
     */
    boolean onNextPlay(JL_PlayMode playMode);

    boolean onPreviousPlay(JL_PlayMode playMode);
}
