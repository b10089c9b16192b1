/*
 * With a single constant, STREAM's ordinal is always 0.
 */
package com.ixlerel.dev500880.app788845;

/**
 * How the audio screens play their tracks. Its ordinal travels as the PLAYER_TYPE extra (0).
 */
public enum PlayerType {
    STREAM
}
