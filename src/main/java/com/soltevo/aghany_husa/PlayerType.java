/*
 * Lists the ways the audio service can play a track; streaming is the only one.
 */
package com.soltevo.aghany_husa;

/**
 * How the audio service plays a track; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
