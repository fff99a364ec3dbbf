package com.solrovia.playfi.beatsmusic.ui.playback;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.beatsmusic.ui.nowplaying.NowPlayingFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

/**
 * Plays a track on the active zone's speakers and shows it (art, title, artist). When the zone
 * already plays Beats (the screen opened from the zone), it only shows what plays.
 */
public class BeatsTrackPlaybackFragment extends NowPlayingFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpeakerEnums.ZoneLayout zone = ApplicationSingleton.getInstance().getActiveZone();
        if (savedInstanceState == null && PlayerManager.getInstance().getMediaType(zone) != PlayerTypes.MusicService.BEATS_MEDIA) {
            Bundle args = getArguments();
            new PlayTask(zone).execute(args.getString("com.solrovia.playfi.beatsmusic.extra.track_id"),
                    args.getString("com.solrovia.playfi.beatsmusic.extra.track_name"),
                    args.getString("com.solrovia.playfi.beatsmusic.extra.artist_name"));
        }
    }

    /** Asks for the track's stream and hands it to the player; a failure is shown as a message. */
    private class PlayTask extends AsyncTask<String, Void, PlayerTypes.PlayerError> {
        private final SpeakerEnums.ZoneLayout zone;

        PlayTask(SpeakerEnums.ZoneLayout zone) {
            this.zone = zone;
        }

        @Override
        protected PlayerTypes.PlayerError doInBackground(String... track) {
            try {
                return BeatsMusicManager.getInstance().playTrack(track[0], track[1], track[2], zone);
            } catch (BeatsException e) {
                return PlayerTypes.PlayerError.INVALID_URL;
            }
        }

        @Override
        protected void onPostExecute(PlayerTypes.PlayerError result) {
            if (result != PlayerTypes.PlayerError.NO_ERROR && getActivity() != null) {
                Toast.makeText(getActivity(), R.string.Server_Error_Please_Try_Again_Later, Toast.LENGTH_LONG).show();
            }
        }
    }
}
