package com.jieli.audio.media_player;

/**
 * Play modes of the player: loop the list, loop one track, shuffle, play the list once, none.
 */
public enum JL_PlayMode {
    /**
     * SEQUENCE stops after the last track, whereas ALL_LOOP starts again.
     */
    ALL_LOOP, ONE_LOOP, ALL_RANDOM, SEQUENCE, NONE
}
