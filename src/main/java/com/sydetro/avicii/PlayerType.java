/*
 * Lists the ways tracks can be played; streaming is the only one.
 */
package com.sydetro.avicii;

/**
 * How the audio screens play their tracks. The screens send its ordinal as the PLAYER_TYPE extra,
 * so STREAM, the one type, is 0.
 */
public enum PlayerType {
    STREAM
}
