/*
 * Fills Audio433946's track-info fields when metadata for one AudioItem arrives, then sets
 * showingTrackInfo and shows dialog 2. Title and description come from the item. Artist, album and
 * year come from the metadata, or become empty strings when it is null.
 */
package com.bribera.laguindia.populer;

final class Audio433946MetadataListener implements MetadataListener
{
  final Audio433946 audio;
  final AudioItem item;

  Audio433946MetadataListener(Audio433946 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    Audio433946.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    if (metadata != null)
    {
      this.audio.infoArtist = metadata.artist;
      this.audio.infoAlbum = metadata.album;
      this.audio.infoYear = metadata.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio433946.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio433946.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
