package com.mivorio.dev628627.app683908;

/** PLACEHOLDER (issue 4 writes AudioService): only what InterstitialHelperBase uses. */
public class AudioService {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }
}
