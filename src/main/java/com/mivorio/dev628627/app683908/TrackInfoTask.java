package com.mivorio.dev628627.app683908;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups (HtmlTrackInfoLoader, AssetInfoTask, ArtworkTask), so
 * an activity holds whichever runs in one field and cancels it with cancel(true).
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
