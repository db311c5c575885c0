/*
 * Button meanings a media notification action can be classified into.
 */
package io.github.ixmedex.mediakeyfix;

/** 媒体通知上的按钮语义 */
public enum ActionRole {
    OTHER,
    PLAY,
    PAUSE,
    PLAY_PAUSE,
    PREV,
    NEXT,
    STOP,
}
