/*
 * Lets callers ask a player whether it can seek before they offer seeking.
 */
package com.soltevo.aghany_husa;

/**
 * What a player can do with the track it holds.
 */
public interface PlayerCapabilities {

    enum PlayerFeature { SEEK_TO }

    boolean supports(PlayerFeature feature);
}
