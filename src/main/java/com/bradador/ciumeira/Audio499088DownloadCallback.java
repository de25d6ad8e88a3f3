/*
 * Adapts Downloader callbacks for one AudioItem to Audio499088: each result is passed to
 * handleDownloadResult together with the item it belongs to, and status messages are kept in
 * downloadMessage when they report a cancel or an error.
 */
package com.bradador.ciumeira;

final class Audio499088DownloadCallback implements Downloader.DownloadCallback
{
    final Audio499088 outer;
    final AudioItem item;
    
    Audio499088DownloadCallback(Audio499088 master, AudioItem audioItem)
    {
        outer = master;
        item = audioItem;
    }
    
    @Override
    public final void onResult(final DownloadResult result)
    {
        outer.handleDownloadResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only the codes CANCELLED and ERROR record the message; all others are ignored.
        switch (code)
        {
            case Downloader.CANCELLED:
            case Downloader.ERROR:
                outer.downloadMessage = message;
        }
    }
}  /* Audio499088DownloadCallback */
