/*
 * Drives the alarm stop through Robolectric. One case opens the alarm from the sample tour and
 * checks that its player loops and that back leaves it open. It then presses the on-screen keypad
 * buttons by their labels to show that a wrong code is refused and the right one finishes the
 * activity. A second case builds the alarm on its own and checks that the keyguard lock is
 * disabled while it runs and enabled again once it is destroyed. The private helpers find each key
 * by walking the decor view, so every press goes through the button's own click handling.
 */
package com.aldenor.orpheodroidui.stop.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.stop.OtherStops;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The alarm stop: a looping beep that back cannot stop, a wrong code refused, the right code ending it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStopTest {
    @Rule
    public SampleTour sample = new SampleTour();

    @Test
    public void beepLoopsUntilTheRightCodeIsTyped() throws Exception {
        // MediaInfo(500, 0) gives every source 500 ms of media with no preparation delay, so the
        // alarm's player can already be playing when open returns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AlarmActivity alarm = OtherStops.open(sample, "Alarm");
        assertTrue(alarm.mp.isPlaying());
        assertTrue(alarm.mp.isLooping());
        // Back is pressed before any code is typed, and the activity must stay open afterwards.
        alarm.onBackPressed();
        assertFalse(alarm.isFinishing());

        type(alarm, "1234");
        assertEquals("1234", ((TextView) alarm.findViewById(R.id.passwordDisplay)).getText().toString());
        key(alarm, "OK");
        // OK with a four-digit code replaces the typed digits with the refusal text and leaves the
        // activity running.
        assertEquals("BAD PASSWORD", ((TextView) alarm.findViewById(R.id.passwordDisplay)).getText().toString());
        assertFalse(alarm.isFinishing());

        type(alarm, "93215987"); // the code is the last seven digits typed
        // Eight keys were typed after the refusal, yet the display holds seven digits, so the
        // leading 9 has been dropped.
        assertEquals("3215987", ((TextView) alarm.findViewById(R.id.passwordDisplay)).getText().toString());
        key(alarm, "OK");
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void theLockScreenComesBackWhenTheAlarmCloses() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class).setup();
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        // The lock is read through its shadow so that its enabled flag can be checked before and
        // after the alarm's lifetime.
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
        assertFalse(lock.isEnabled());
        type(alarm.get(), "3215987");
        key(alarm.get(), "OK");
        // The full teardown runs after the right code, and only then is the lock expected to be
        // back on.
        alarm.pause().stop().destroy();
        assertTrue(lock.isEnabled());
    }

    private static void type(AlarmActivity alarm, String digits) {
        for (char digit : digits.toCharArray()) {
            key(alarm, String.valueOf(digit));
        }
    }

    private static void key(AlarmActivity alarm, String text) {
        if (!click(alarm.getWindow().getDecorView(), text)) throw new AssertionError("no key " + text);
    }

    /**
     * Depth-first search from the given view: the first Button in child order whose text equals
     * the label exactly is clicked, and the search stops there. The result is performClick's own,
     * and false means no such button exists.
     */
    private static boolean click(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
