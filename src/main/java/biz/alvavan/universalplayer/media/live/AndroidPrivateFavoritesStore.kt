package biz.alvavan.universalplayer.media.live

import android.content.Context

import java.io.File

/** Android no-backup internal storage for private Live TV favorites. */
class AndroidPrivateFavoritesStore(
    context: Context,
) : FavoritesStore by FileFavoritesStore(
    File(context.noBackupFilesDir, "live-favorites")
)
