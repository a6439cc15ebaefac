package com.mivorio.dev628627.app683908;

/** How a web track is played: streamed at once, or downloaded first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
