/*
 * Fills the track-info dialog state for one AudioItem from its title and description only,
 * blanking artist, album, year and comment. When run, it removes dialog 3, calls the Audio433946
 * accessors, sets showingTrackInfo and shows dialog 2.
 */
package com.bribera.laguindia.populer;

final class Audio433946InfoRunnable
  implements Runnable
{
  final Audio433946 audio;
  final AudioItem item;

  Audio433946InfoRunnable(Audio433946 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio433946.access$5300(this.audio);
    Audio433946.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio433946.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
