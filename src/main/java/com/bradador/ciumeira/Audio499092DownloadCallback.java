package com.bradador.ciumeira;

final class Audio499092DownloadCallback
implements Downloader.DownloadCallback {
    final Audio499092 activity;
    final AudioItem audioItem;

    Audio499092DownloadCallback(Audio499092 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.onDownloadResult(this.audioItem, result);
    }

    /**
     * Only the codes CANCELLED and ERROR store the message on the activity. Other codes are
     * ignored.
     */
    @Override
    public final void onStatus(String msg, int code) {
        switch (code) {
            case Downloader.CANCELLED:
            case Downloader.ERROR: {
                this.activity.downloadErrorMessage = msg;
                return;
            }
        }
    }
}
