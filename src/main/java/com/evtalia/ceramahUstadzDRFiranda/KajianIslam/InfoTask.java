package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups. The screens hold the running one in a single field so
 * they can cancel it; a cancelled task calls nothing back.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
