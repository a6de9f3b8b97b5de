/*
 * Publishes a media-style notification showing a title and description, and copies the same text
 * into a media session whose token links the card to that session.
 */
package bg.go.quatedex

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle

class NowPlayingCard(private val context: Context, private val notificationChannelId: String, private val notificationId: Int) {
    /**
     * Created once per card, so every update reuses one session and one token.
     */
    private val mediaSession = MediaSessionCompat(context, "MediaSessionTag").apply {
        setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
    }

    fun updateNotification(title: String, description: String) {
        val mediaMetadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description)
            .build()

        // The session gets its metadata before the notification is built, so both carry the same
        // title and description.
        mediaSession.setMetadata(mediaMetadata)

        val notification = NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle(title)
            .setContentText(description)
            .setSmallIcon(R.drawable.quatedex_go_logo)
            .setStyle(MediaStyle()
                .setMediaSession(mediaSession.sessionToken))
            .build()

        val notificationManager = NotificationManagerCompat.from(context)
        // Reusing the fixed id replaces the card already shown instead of stacking new ones.
        notificationManager.notify(notificationId, notification)
    }
}
