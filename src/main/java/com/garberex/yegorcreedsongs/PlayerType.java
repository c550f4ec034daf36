/*
 * New values must go after STREAM, because sent ordinals would otherwise shift.
 */
package com.garberex.yegorcreedsongs;

/**
 * How AudioService plays tracks; intents carry it as its ordinal. The app has one: MediaPlayer,
 * streaming web tracks as it plays them.
 */
public enum PlayerType {
    STREAM
}
