/*
 * Callback that takes one lookup result for a fixed item and shows it in the player's dialog 2.
 * Before filling the fields it clears metadataTask and pendingItem, so the player no longer counts
 * the lookup as pending. The shoutcast field is always blanked here.
 */
package com.bradavik.ads;

			/**
			 * Fills the player's track-info fields from the lookup, then swaps dialog 3 for dialog
			 * 2.
			 */
			final class Audioplayer_1602431450_dde6723f19_ShowTrackInfo implements TrackInfoCallback {
				final AudioItem item;
				final Audioplayer_1602431450_dde6723f19 player;
				
				Audioplayer_1602431450_dde6723f19_ShowTrackInfo(Audioplayer_1602431450_dde6723f19 player, AudioItem item) {
					this.player = player;
					this.item = item;
				}

				@Override
				public final void onTrackInfo(TrackInfo info) {
					player.removeDialog(3);
					player.metadataTask = null;
					player.pendingItem = null;
					player.trackInfoTitle = item.title;
					// With no info, the artist, album and year fields are blanked, while the title
					// and description still come from the item.
					if (info != null) {
						// A non-null info's fields are copied as they are, so a null artist, album
						// or year stays null in the player.
						player.trackInfoArtist = info.artist;
						player.trackInfoAlbum = info.album;
						player.trackInfoYear = info.year;
					} else {
						player.trackInfoArtist = "";
						player.trackInfoAlbum = "";
						player.trackInfoYear = "";
					}
					player.trackInfoShoutcast = "";
					player.trackInfoDescription = item.description;
					player.trackInfoScrollY = 0;
					// The fields and the flag are set before dialog 2 is rebuilt and shown, so the
					// dialog opens with current data.
					player.showingTrackInfo = true;
					// removeDialog forces showDialog to build dialog 2 anew rather than reuse an
					// instance built for an earlier track.
					player.removeDialog(2);
					player.showDialog(2);
				}
			}
