package com.bribera.laguindia.populer;

final class Audio433921$17 implements MetadataListener {
    final Audio433921 this$0;
    final AudioItem val$item;
    
    Audio433921$17(final Audio433921 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        Audio433921.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio433921.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio433921.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
