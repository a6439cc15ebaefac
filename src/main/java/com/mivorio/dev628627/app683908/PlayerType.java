/*
 * Lists the ways a web track can be played; STREAM is the only one.
 */
package com.mivorio.dev628627.app683908;

/** How a web track is played. */
public enum PlayerType {
    STREAM
}
