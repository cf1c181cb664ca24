package com.bradavik.ads;

import android.widget.Toast;

			/**
			 * Closes dialog 3 and shows a long toast instead of the track-info dialog.
			 */
			final class Audioplayer_1602431450_dde6723f19$19 implements Runnable {
				final Audioplayer_1602431450_dde6723f19 player;
				
				Audioplayer_1602431450_dde6723f19$19(Audioplayer_1602431450_dde6723f19 arg1) {
					player = arg1;
				}

				@Override
				public final void run() {
					player.removeDialog(3);
					Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
