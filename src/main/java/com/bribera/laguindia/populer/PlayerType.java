package com.bribera.laguindia.populer;

/**
 * The kind of audio player the user prefers; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
