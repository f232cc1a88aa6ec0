package com.galbetra.FelizCumpleSobrina;

import android.os.AsyncTask;

/**
 * A track-info lookup the audio screen can cancel. A cancelled lookup reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
