package com.soltevo.aghany_husa;

import android.os.AsyncTask;

/**
 * Base of every track-info lookup: the stream status (HtmlFetchTask) and the file tags
 * (AssetInfoTask, UrlInfoTask). A screen keeps the running lookup in its task field and stops it
 * with cancel(true) when the progress dialog is cancelled or the screen goes; each task hands its
 * result to its listener on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
