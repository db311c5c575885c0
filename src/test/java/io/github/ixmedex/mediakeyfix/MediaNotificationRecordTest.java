/*
 * Tests MediaNotificationRecord's button parsing. classify gives one Notification.Action an
 * ActionRole from its title and, when the title has no role, from its icon. from() collects a
 * whole notification's buttons into a record.
 */
package io.github.ixmedex.mediakeyfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationRecordTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private PendingIntent intent(String action) {
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Action action(int icon, String title, PendingIntent pi) {
        // An icon of 0 gives no icon, so only the title can decide the role.
        return new Notification.Action.Builder(icon == 0 ? null : Icon.createWithResource(app, icon), title, pi).build();
    }

    private ActionRole role(int icon, String title) {
        return MediaNotificationRecord.classify(action(icon, title, intent("x")));
    }

    @Test
    public void classifiesByTitlePauseFirstThenByIcon() {
        // Each pair is a title and the expected role's name; "Play/Pause" yields PAUSE, so pause
        // titles are checked before play titles.
        String[][] titles = {{"\u6682\u505c", "PAUSE"}, {"Play/Pause", "PAUSE"}, {"\u64ad\u653e", "PLAY"},
                {"Play", "PLAY"}, {"\u4e0a\u4e00\u9996", "PREV"}, {"Prev", "PREV"}, {"\u4e0b\u4e00\u9996", "NEXT"},
                {"Next", "NEXT"}, {"\u505c\u6b62", "STOP"}, {"Stop", "STOP"}, {"Like", "OTHER"}};
        for (String[] t : titles) assertEquals(t[0], ActionRole.valueOf(t[1]), role(0, t[0]));
        assertEquals(ActionRole.PAUSE, role(android.R.drawable.ic_media_pause, null));
        // "Like" has no role, so the icon decides.
        assertEquals(ActionRole.PLAY, role(android.R.drawable.ic_media_play, "Like"));
        assertEquals(ActionRole.PREV, role(android.R.drawable.ic_media_rew, "Like"));
        assertEquals(ActionRole.NEXT, role(android.R.drawable.ic_media_ff, null));
        // A known title wins over a conflicting icon.
        assertEquals(ActionRole.NEXT, role(android.R.drawable.ic_media_rew, "Next"));
        assertEquals(ActionRole.OTHER, role(android.R.drawable.star_on, null));
    }

    @Test
    public void fromKeepsTheLastPlayTypeButtonAndSkipsActionsWithoutIntent() {
        PendingIntent pause = intent("pause");
        PendingIntent play = intent("play");
        Notification n = new Notification.Builder(app, "player")
                .addAction(action(0, "Pause", pause)).addAction(action(0, "Play", play))
                .addAction(action(0, "Play", null)).build();
        MediaNotificationRecord r = MediaNotificationRecord.from(n);
        assertEquals(play, r.playPauseAction);
        assertEquals(pause, r.pauseAction);
        assertEquals(play, r.playAction);
        // True because a Pause button is present.
        assertTrue(r.showsPauseIcon);
    }
}
