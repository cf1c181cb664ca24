/*
 * InfoTask callback tied to one player and item: a loaded result goes to the player's
 * loadTrackInfo with the item, and some errors leave their message in lastFailedStreamUrl.
 */
package com.bradavik.ads;

			/**
			 * Forwards a finished lookup for the item to loadTrackInfo on the owning player.
			 */
			final class Audioplayer_1602431450_dde6723f19_StreamInfoForwarder implements InfoTask.InfoTaskCallback {
				final AudioItem item;
				final Audioplayer_1602431450_dde6723f19 player;
				
				Audioplayer_1602431450_dde6723f19_StreamInfoForwarder(Audioplayer_1602431450_dde6723f19 player, AudioItem item) {
					this.player = player;
					this.item = item;
				}

				@Override
				public final void onInfoLoaded(StreamStats result) {
					// The result is passed on as given, null included, with no check here.
					player.loadTrackInfo(item, result);
				}
				
				@Override
				public final void onError(String message, int messageId) {
					// Only ids -3 and -1 record the message. Every other id is ignored.
					switch (messageId) {
					case -3:
					case -1:
						// The message text is stored, not the id, and a later failure overwrites
						// it.
						player.lastFailedStreamUrl = message;
						break;
					}
				}
			}
