package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread. The activity keeps the running one, whichever kind,
 * in one field of this type, so that it can cancel it; a cancelled task calls no receiver.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
