/*
 * Relays a metadata download's results for one AudioItem to Audio433946. Track info goes to
 * Audio433946.access$3300. Error codes -1 and -3 store the message in lastError, and all other
 * codes are ignored.
 */
package com.bribera.laguindia.populer;

final class Audio433946DownloadListener implements MetadataFetchTask.DownloadListener
{
  final Audio433946 audio;
  final AudioItem item;

  Audio433946DownloadListener(Audio433946 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    Audio433946.access$3300(this.audio, this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastError = message;
  }
}
