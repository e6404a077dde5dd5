package cn.jiguang.bz;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.net.Uri;

public abstract class z_2 {
    /**
     * The channel rings with sound as a ringtone does.
     */
    public static void u(NotificationChannel channel, Uri sound) {
        channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    }
}
