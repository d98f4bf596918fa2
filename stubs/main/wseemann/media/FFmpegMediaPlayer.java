/*
 * Stand-in for FFmpegMediaPlayer, a native player that cannot load here: Android's MediaPlayer
 * does the work.
 */
package wseemann.media;

import android.media.MediaPlayer;

public class FFmpegMediaPlayer extends MediaPlayer {
}
