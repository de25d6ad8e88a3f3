package com.bradador.ciumeira;

/**
 * Receives a track's info on the main thread once the lookup has read it.
 */
interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
