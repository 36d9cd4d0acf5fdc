/*
 * Checks that ToneListActity.playRingtoneLoop starts a looping MediaPlayer for a raw resource and
 * that stopPlayRingtong releases it, with Robolectric's ShadowMediaPlayer standing in for real
 * playback.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ToneListActityTest {

    @Test
    public void theRingtoneLoopsUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.dingling);
        // ShadowMediaPlayer can only play a data source whose media info is registered first; here
        // that is 1000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaPlayer[] created = new MediaPlayer[1];
        // playRingtoneLoop hands no player back, so the create listener captures it for the
        // assertions.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        ToneListActity.playRingtoneLoop(app, uri);
        assertTrue(created[0].isPlaying());
        assertTrue(created[0].isLooping());

        ToneListActity.stopPlayRingtong();
        // END is the state a MediaPlayer reaches after release, not after a mere stop.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
        // PhoneCallActivity stops again on every exit: with nothing playing it does nothing.
        ToneListActity.stopPlayRingtong();
    }
}
