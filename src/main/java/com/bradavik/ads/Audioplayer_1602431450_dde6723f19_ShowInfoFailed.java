/*
 * Runnable bound to one player; its run drops dialog 3 and tells the user the track info could not
 * be fetched, leaving every track-info field and the pending lookup untouched.
 */
package com.bradavik.ads;

import android.widget.Toast;

			/**
			 * Closes dialog 3 and shows a long toast instead of the track-info dialog.
			 */
			final class Audioplayer_1602431450_dde6723f19_ShowInfoFailed implements Runnable {
				final Audioplayer_1602431450_dde6723f19 player;
				
				Audioplayer_1602431450_dde6723f19_ShowInfoFailed(Audioplayer_1602431450_dde6723f19 player) {
					this.player = player;
				}

				@Override
				public final void run() {
					player.removeDialog(3);
					Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
