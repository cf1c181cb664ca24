/*
 * Runnable that opens dialog 2 for one item without waiting on a lookup. It clears metadataTask
 * and pendingItem first, so the player holds no lookup in flight once it runs.
 */
package com.bradavik.ads;

			/**
			 * Shows dialog 2 with only the item's title and description, with no looked-up
			 * details.
			 */
			final class Audioplayer_1602431450_dde6723f19_ShowItemInfo implements Runnable {
				final AudioItem item;
				final Audioplayer_1602431450_dde6723f19 player;
				
				Audioplayer_1602431450_dde6723f19_ShowItemInfo(Audioplayer_1602431450_dde6723f19 player, AudioItem item) {
					this.player = player;
					this.item = item;
				}
				
				@Override
				public final void run() {
					// Dialog 3 is removed before the info fields are cleared and refilled.
					player.removeDialog(3);
					player.metadataTask = null;
					player.pendingItem = null;
					// Removing dialog 2 before showDialog makes the activity build it again from
					// the new fields instead of reusing an earlier instance with stale text.
					player.removeDialog(2);
					player.trackInfoTitle = item.title;
					player.trackInfoArtist = "";
					player.trackInfoAlbum = "";
					player.trackInfoYear = "";
					player.trackInfoShoutcast = "";
					player.trackInfoDescription = item.description;
					// Reset so the new info starts scrolled to the top.
					player.trackInfoScrollY = 0;
					player.showingTrackInfo = true;
					player.showDialog(2);
				}
			}
