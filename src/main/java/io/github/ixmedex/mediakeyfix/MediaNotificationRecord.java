/*
 * Snapshots a notification's button PendingIntents by role, so that key presses can later fire the
 * matching button. from() walks the action array and files each intent under the role that
 * classify() gives it. classify() judges first by title keywords and then by the action's icon
 * resource, which is read reflectively.
 */
package io.github.ixmedex.mediakeyfix;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;

import java.lang.reflect.Field;

/** 一条媒体通知捕获到的按钮 PendingIntent（轻量快照） */
class MediaNotificationRecord {
    PendingIntent playPauseAction;
    PendingIntent playAction;
    PendingIntent pauseAction;
    PendingIntent stopAction;
    PendingIntent prevAction;
    PendingIntent nextAction;
    PendingIntent contentIntent;

    /** 通知里是否带有"暂停"按钮（即当前正在播放） */
    boolean showsPauseIcon;

    static MediaNotificationRecord from(Notification n) {
        MediaNotificationRecord r = new MediaNotificationRecord();
        // A null notification, or one without actions, yields a record with every button field
        // null and showsPauseIcon false.
        if (n == null) return r;
        r.contentIntent = n.contentIntent;
        Notification.Action[] actions = n.actions;
        if (actions == null) return r;

        for (Notification.Action a : actions) {
            if (a == null || a.actionIntent == null) continue;
            ActionRole role = classify(a);
            switch (role) {
                // Play and pause buttons also fill playPauseAction, and later actions overwrite
                // earlier ones, so the last play-type button in array order wins that slot; once
                // any PAUSE button sets showsPauseIcon, it stays true.
                case PLAY:       r.playAction = a.actionIntent;  r.playPauseAction = a.actionIntent;  break;
                case PAUSE:      r.pauseAction = a.actionIntent; r.playPauseAction = a.actionIntent; r.showsPauseIcon = true;  break;
                case PLAY_PAUSE: r.playPauseAction = a.actionIntent;  break;
                case PREV:       r.prevAction =  a.actionIntent;  break;
                case NEXT:       r.nextAction =  a.actionIntent;  break;
                case STOP:       r.stopAction =  a.actionIntent;  break;
                case OTHER:      /* ignore */ break;
            }
        }
        return r;
    }

    static ActionRole classify(Notification.Action a) {
        CharSequence tRaw = a.title;
        // A null title becomes the empty string, which matches no keyword and leaves the icon to
        // decide.
        String t = tRaw == null ? "" : tRaw.toString().toLowerCase().trim();
        int iconRes = iconResId(a);

        // Order matters: pause is tested before play, so a title like "Play/Pause", lowercased to
        // "play/pause", is classified PAUSE.
        if (t.contains("\u6682\u505c") || t.contains("pause"))      return ActionRole.PAUSE;
        if (t.contains("\u64ad\u653e") || t.contains("play"))          return ActionRole.PLAY;
        if (t.contains("\u4e0a\u4e00\u9996") || t.contains("previous") || t.contains("prev")) return ActionRole.PREV;
        if (t.contains("\u4e0b\u4e00\u9996") || t.contains("next"))       return ActionRole.NEXT;
        if (t.contains("\u505c\u6b62") || t.contains("stop"))       return ActionRole.STOP;

        // Reached only when no title keyword matched; icons outside the listed system media
        // drawables, and 0 from a failed read, give OTHER.
        switch (iconRes) {
            case android.R.drawable.ic_media_pause:    return ActionRole.PAUSE;
            case android.R.drawable.ic_media_play:     return ActionRole.PLAY;
            case android.R.drawable.ic_media_previous:
            case android.R.drawable.ic_media_rew:      return ActionRole.PREV;
            case android.R.drawable.ic_media_next:
            case android.R.drawable.ic_media_ff:       return ActionRole.NEXT;
            case 0:                                    return ActionRole.OTHER;
            default:                                   return ActionRole.OTHER;
        }
    }

    /**
     * 用反射读 icon 字段 —— 字段不存在或读取失败时返回 0，不会崩。
     */
    private static int iconResId(Notification.Action a) {
        try {
            // Handles the field as either an int resource id or an Icon; getResId() throws for an
            // Icon that is not of resource type, and the catch turns that into 0.
            Field f = Notification.Action.class.getDeclaredField("icon");
            f.setAccessible(true);
            Object v = f.get(a);
            if (v instanceof Integer) return (Integer) v;
            if (v instanceof Icon) return ((Icon) v).getResId();
        } catch (Throwable ignore) { /* 在该系统字段名不同；忽略即可 */ }
        return 0;
    }
}
