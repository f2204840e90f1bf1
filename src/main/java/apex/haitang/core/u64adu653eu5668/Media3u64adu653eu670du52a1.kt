/*
 * Runs media playback as a foreground MediaSessionService and draws its own custom notification
 * with cover, title, progress, timer and six buttons. Callers reach it either through the
 * companion's 静态播放, which stores a pending item and starts the service for onCreate or
 * onStartCommand to play, or through a live instance's 播放. Most display state (title, artist,
 * cover, category, speed, listeners, the foreground flag) lives in the companion and is shared by
 * every instance, while the player and session are per instance. Notification buttons send
 * package-scoped broadcasts to a receiver registered in onCreate. Two main-looper handlers drive a
 * one-second progress task and a one-second sleep-timer countdown, and both rebuild the
 * notification on each tick.
 */
package apex.haitang.core.u64adu653eu5668

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerNotificationManager
import com.yf.yuji.MainActivity
import com.yf.yuji.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import n3.PlayerManager
import q3.AppPrefs

@UnstableApi
class Media3u64adu653eu670du52a1 : MediaSessionService() {
    private var 媒体会话: MediaSession? = null
    internal var 播放器: ExoPlayer? = null
    private val 执行器服务: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * One thread means cover downloads run one at a time in request order, so the cover requested
     * last is also the last one written to 当前封面.
     */
    private val 封面加载执行器: ExecutorService = Executors.newSingleThreadExecutor() // 封面加载执行器
    /**
     * Main-looper handler for the repeating progress runnable; the runnable in 进度更新任务 is what gets
     * removed to stop it.
     */
    internal val 进度更新处理器: Handler = Handler(Looper.getMainLooper())
    internal var 进度更新任务: Runnable? = null
    private val 通知频道ID: String = "世纪_M3播放器_播放通知"
    private val 通知ID: Int = 1001

    private lateinit var 通知管理器系统: NotificationManager
    private var 通知管理器: PlayerNotificationManager? = null
    private lateinit var 通知按钮接收器: BroadcastReceiver
    /**
     * Remaining sleep-timer time in seconds, counted down once per second by the timer runnable.
     */
    private var 定时剩余时间: Int = 0
    private var 默认封面: Bitmap? = null
    /**
     * While true, the volume button shows a close-timer icon, and tapping it cancels the timer
     * instead of toggling mute.
     */
    private var 定时标签显示: Boolean = false
    private var 收藏状态: Boolean = false

    private var 音量静音状态: Boolean = false
    /**
     * Music-stream volume saved just before muting, so unmuting restores it.
     */
    private var 之前音量值: Int = 0
    private var 定时更新任务: Runnable? = null
    private val 定时更新处理器: Handler = Handler(Looper.getMainLooper())

    private lateinit var 音频管理器: AudioManager
    private lateinit var 音频焦点监听器: AudioManager.OnAudioFocusChangeListener
    /**
     * True only between a transient focus loss that paused playback and the next focus gain.
     */
    internal var 音频焦点暂时丢失: Boolean = false
    /**
     * Set from the URL on every play call; it turns off focus handling in AudioFocusListener and
     * stops focus from being abandoned on shutdown.
     */
    internal var 当前为视频媒体: Boolean = false

    /**
     * Companion fields are process-wide, so a second service instance or a companion call from an
     * activity reads and overwrites the same title, cover, speed and listener state.
     */
    companion object {

        private var 应用上下文: Context? = null
        private var 自定义数据源工厂: CustomHttpDataSourceFactory? = null
        var 当前媒体会话: MediaSession? = null
        private var 当前封面: Bitmap? = null
        var 当前播放器: ExoPlayer? = null
        /**
         * Remembered across items: 播放 applies it to the player after each play call, so a speed
         * chosen once carries over to later items.
         */
        var 当前播放速度: Float = 1.0f
        private var 集_上一曲被单击: PreviousTrackClickListener? = null
        private var 集_下一曲被单击: NextTrackClickListener? = null
        private var 集_定时关闭倒计时: TimerCountdownListener? = null
        private var 集_播放暂停: PlayPauseListener? = null
        private var 集_收藏被单击: FavoriteClickListener? = null
        private var 集_被单击: ClickListener? = null
        private var 集_音量静音: VolumeMuteListener? = null
        internal val 主线程处理器: Handler = Handler(Looper.getMainLooper()) // 主线程处理器
        /**
         * Instances are added in onCreate and removed in onDestroy; 获取服务实例 and 设置播放器 read this
         * list.
         */
        private val 服务实例列表: MutableList<Media3u64adu653eu670du52a1> = mutableListOf()
        /**
         * Guards 更新通知 so notify never runs before startForeground. Only 停止播放服务 resets it,
         * also when onDestroy calls it.
         */
        private var 前台服务已启动: Boolean = false

        /*自定义按钮图标资源ID*/
        private var 收藏按钮图标资源ID: Int = R.drawable.sc
        private var 上一曲按钮图标资源ID: Int = R.drawable.syq
        private var 下一曲按钮图标资源ID: Int = R.drawable.xyq

        /**
         * Text shown in the notification until the first play call replaces it; a null title or
         * artist from a caller is stored as null.
         */
        private var 当前标题: String? = "世纪_M3播放器"
        private var 当前艺术家: String? = "正在播放"
        private var 当前封面地址: String? = null
        internal var 当前类别: String? = null


        fun 获取当前类别(): String? {
            return 当前类别
        }

        // 设置当前活动引用
        private var 当前活动: Activity? = null
        fun 设置活动引用(activity: Activity?) {
            Log.d("Media3播放服务", "设置活动引用 - 传入活动: ${activity?.javaClass?.simpleName ?: "null"}")
            当前活动 = activity
            Log.d("Media3播放服务", "设置活动引用 - 当前活动已设置为: ${当前活动?.javaClass?.simpleName ?: "null"}")
        }

        fun 获取服务实例(): Media3u64adu653eu670du52a1? {
            // Returns the earliest-created instance that is still alive, or null when no service
            // exists.
            return if (服务实例列表.isNotEmpty()) 服务实例列表[0] else null
        }

        fun 获取媒体会话(): MediaSession? {
            return 当前媒体会话
        }

        fun 设置上一曲按钮图标(资源ID: Int) {
            上一曲按钮图标资源ID = 资源ID
        }

        fun 设置下一曲按钮图标(资源ID: Int) {
            下一曲按钮图标资源ID = 资源ID
        }

        fun 设置收藏按钮图标(resourceId: Int) {
            收藏按钮图标资源ID = resourceId
        }

        /**
         * 当前媒体会话 is also written by the service instance, so this releases whichever session was
         * stored last before building one for the given player. A service whose own session that
         * was drops it, so its next play builds a new one.
         */
        fun 设置播放器(player: ExoPlayer?, context: Context) {
            当前播放器 = player
            服务实例列表.forEach { if (it.媒体会话 === 当前媒体会话) it.媒体会话 = null }
            当前媒体会话?.release() // 释放现有会话
            if (player != null) {
                当前媒体会话 = MediaSession.Builder(context, player).build()
            }
        }

        /*更新当前活动引用*/
        fun 更新当前活动引用(activity: Activity?) {
            当前活动 = activity
        }

        fun 设置当前类别(category: String?) {
            当前类别 = category
            Log.d("Media3播放服务", "设置当前类别: $category")
        }


        fun 设置请求头(key: String, value: String) {
            // Does nothing while no player has been built, because the factory is created together
            // with the player.
            自定义数据源工厂?.addRequestProperty(key, value)
        }

        fun 清除请求头() {
            自定义数据源工厂?.clearRequestProperties()
        }

        /**
         * Hand-off slots between 静态播放 and the service; whichever of onCreate or onStartCommand
         * runs first plays the item and clears the URI.
         */
        private var 待播放Uri: Uri? = null
        private var 待播放标题: String? = ""
        private var 待播放艺术家: String? = ""
        private var 待播放封面地址: String? = ""

        fun 静态播放(context: Context, uri: Uri, 标题: String?, 艺术家: String?, 封面地址: String?) {
            try {
                应用上下文 = context.applicationContext
                当前标题 = 标题
                当前艺术家 = 艺术家
                当前封面地址 = 封面地址

                Log.d("Media3播放服务", "静态播放 - 封面地址: $封面地址")
                println("Media3播放服务 - 静态播放 - 封面地址: $封面地址")

                // Stored before the service is started, so the item is already waiting when
                // onCreate or onStartCommand reads it.
                待播放Uri = uri
                待播放标题 = 标题
                待播放艺术家 = 艺术家
                待播放封面地址 = 封面地址

                // 启动服务
                val intent = Intent(context, Media3u64adu653eu670du52a1::class.java)
                // From API 26 a service started this way must call startForeground soon after;
                // onCreate does so unconditionally as its last step.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }

                Log.d("Media3播放服务", "启动播放服务: $标题")
                println("Media3播放服务 - 启动播放服务: $标题")
            } catch (e: Exception) {
                Log.w("Media3播放服务", "静态播放失败: ${e.message}")
                println("Media3播放服务 - 静态播放失败: ${e.message}")
            }
        }
    }

 /**
  * Runs on the cover executor, off the main thread. It fetches and decodes the image over HTTP,
  * stores it in the shared 当前封面, then posts 更新通知 to the main handler. An empty address, a failed
  * decode and a thrown exception all fall back to the ypwj drawable, and 默认封面 is used if even that
  * cannot be loaded. Every path posts one notification rebuild.
  */
 private fun loadCoverInternal(封面地址: String?) {
     try {
         if (!封面地址.isNullOrEmpty()) {
             val url = java.net.URL(封面地址)
             val connection = url.openConnection() as java.net.HttpURLConnection
             // Caps a stalled host at about 5 s for connecting and 5 s per read, which also holds
             // up the next queued cover load for that long.
             connection.connectTimeout = 5000
             connection.readTimeout = 5000
             val bitmap = try {
                 // decodeStream returns null for data that is not a decodable image; that case
                 // goes to the else branch below.
                 connection.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
             } finally {
                 connection.disconnect()
             }

             if (bitmap != null) {
                 Log.d("Media3播放服务", "加载封面成功")
                 当前封面 = bitmap
                 // 更新UI
                 主线程处理器.post {
                     更新通知()
                 }
             } else {
                 Log.d("Media3播放服务", "加载封面失败: bitmap为null")
                 // An address that was given but could not be decoded shows the audio-file icon,
                 // not the default cover.
                 当前封面 = drawableToBitmap(resources.getDrawable(R.drawable.ypwj, theme))
                 主线程处理器.post {
                     更新通知()
                 }
             }
         } else {
             Log.d("Media3播放服务", "封面地址为空，使用音频文件图标")
             当前封面 = drawableToBitmap(resources.getDrawable(R.drawable.ypwj, theme))
             主线程处理器.post {
                 更新通知()
             }
         }
     } catch (e: Exception) {
         Log.w("Media3播放服务", "加载封面失败: ${e.message}")
         try {
             当前封面 = drawableToBitmap(resources.getDrawable(R.drawable.ypwj, theme))
         } catch (e2: Exception) {
             Log.w("Media3播放服务", "加载音频文件图标失败: ${e2.message}")
             // Last fallback: the bitmap built in onCreate from the default cover drawable.
             当前封面 = this.默认封面
         }
         // 更新UI
         主线程处理器.post {
             更新通知()
         }
     }
 }

    // 在封面加载线程中加载封面
    private fun 加载封面(封面地址: String?) {
        Log.d("Media3播放服务", "加载封面 - 封面地址: $封面地址")
        // Returns at once; the notification drawn right after a play call still shows the previous
        // cover until this task posts its update.
        封面加载执行器.execute {
            loadCoverInternal(封面地址)
        }
    }

    private fun drawableToBitmap(drawable: android.graphics.drawable.Drawable): Bitmap {
        // 一般是 BitmapDrawable 直接返回 bitmap；否则用 canvas 绘制
        if (drawable is android.graphics.drawable.BitmapDrawable) {
            // The drawable's own bitmap is returned as is, without making a copy.
            return drawable.bitmap
        }
        // Drawables with no intrinsic size report -1, so they are rendered at 100 by 100 pixels
        // instead of an invalid bitmap size.
        val width = if (drawable.intrinsicWidth <= 0) 100 else drawable.intrinsicWidth
        val height = if (drawable.intrinsicHeight <= 0) 100 else drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap

}

private fun 切换音量静音状态() {
    // Changes the music stream's system volume, not the player's volume, so other apps on that
    // stream are muted too.
    音量静音状态 = !音量静音状态
    if (音量静音状态) {
        之前音量值 = 音频管理器.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Flags 0 change the volume without showing the system volume panel.
        音频管理器.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    } else {
        音频管理器.setStreamVolume(AudioManager.STREAM_MUSIC, 之前音量值, 0)
    }
    // 更新通知
    更新通知()
}

private fun 创建ContentPendingIntent(): PendingIntent {
    // 获取当前活动类，用于启动正确的活动
    val activityClass = 当前活动?.javaClass ?: MainActivity::class.java
    val intent = Intent(
        this,
        activityClass
    )
    // CLEAR_TOP with SINGLE_TOP brings an existing instance of that activity forward instead of
    // stacking a new one on top.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
}

private fun 创建PendingIntent(action: String, requestCode: Int): PendingIntent {
    val intent = Intent(action)
    // 添加包名以确保广播只发送到本应用
    intent.setPackage(packageName)
    // Each button uses its own action and request code (1 to 6), so the six PendingIntents stay
    // separate, and FLAG_UPDATE_CURRENT reuses each one on every rebuild.
    return PendingIntent.getBroadcast(
        this,
        requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

private fun 格式化时间(毫秒: Long): String {
    // Example: 125000 ms gives 125 s, shown as 02:05. The minutes field is not capped, so 6000000
    // ms shows as 100:00.
    val 总秒数 = (毫秒 / 1000).toInt()
    val 分钟 = 总秒数 / 60
    val 秒钟 = 总秒数 % 60
    return String.format("%02d:%02d", 分钟, 秒钟)
}

private fun 创建大通知(): Notification {
    // A fresh RemoteViews is built on every call, and the same one serves as both the collapsed
    // and the expanded view.
    val remoteViews = RemoteViews(packageName, R.layout.music_notification_large_layout)

    // 设置封面
    当前封面?.let {
        remoteViews.setImageViewBitmap(R.id.iv_cover, it)
    } ?: run {
        remoteViews.setImageViewResource(R.id.iv_cover, R.drawable.shiji_default_cover)
    }
    // 设置标题和艺术家
    remoteViews.setTextViewText(R.id.tv_title, 当前标题)
    remoteViews.setTextViewText(R.id.tv_artist, 当前艺术家)
    // 设置播放按钮图标 - 确保播放状态正确显示
    if (播放器?.isPlaying == true) {
        remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.zt)
    } else {
        remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.bf)
    }
    // 音量按钮根据定时和静音状态显示不同图标
    if (定时标签显示) {
        remoteViews.setImageViewResource(R.id.btn_volume, R.drawable.gbds)
    } else if (音量静音状态) {
        remoteViews.setImageViewResource(R.id.btn_volume, R.drawable.jingyin)
    } else {
        remoteViews.setImageViewResource(R.id.btn_volume, R.drawable.yinliang)
    }


    // 设置收藏按钮图标
    if ("电台" == 当前类别 || "电台" == 当前艺术家 || "收藏电台" == 当前艺术家) {
        remoteViews.setImageViewResource(R.id.btn_favorite, R.drawable.syj)
    } else if ("本地文件" == 当前类别 || "本地文件" == 当前艺术家) {
        remoteViews.setImageViewResource(R.id.btn_favorite, R.drawable.wjj)
    } else if ("百度网盘" == 当前类别 || "百度网盘" == 当前艺术家) {
        remoteViews.setImageViewResource(R.id.btn_favorite, R.drawable.bdwp)
    } else if ("阿里网盘" == 当前类别 || "阿里网盘" == 当前艺术家) {
        remoteViews.setImageViewResource(R.id.btn_favorite, R.drawable.alwp)
    } else if ("戏曲" == 当前类别 || "戏曲" == 当前艺术家 ||
        "喜马免费" == 当前艺术家 || "蜻蜓免费" == 当前艺术家 ||
        "懒人免费" == 当前艺术家 || (当前艺术家?.contains("戏曲") == true)
    ) {
        remoteViews.setImageViewResource(R.id.btn_favorite, R.drawable.xq)
    } else if ("音乐" == 当前类别 || "音乐" == 当前艺术家) {
        remoteViews.setImageViewResource(R.id.btn_favorite, R.drawable.yy)
    } else {
        remoteViews.setImageViewResource(R.id.btn_favorite, R.drawable.ts)
    }


    // 设置定时标签
    if (定时标签显示) {
        remoteViews.setViewVisibility(R.id.tv_timer, View.VISIBLE)
        // Example: 754 seconds left gives 12 minutes and 34 seconds, shown as 12:34 followed by
        // the close suffix.
        val 分钟 = 定时剩余时间 / 60
        val 秒钟 = 定时剩余时间 % 60
        remoteViews.setTextViewText(R.id.tv_timer, String.format("%02d:%02d后关闭", 分钟, 秒钟))
    } else {
        remoteViews.setViewVisibility(R.id.tv_timer, View.GONE)
    }

    // 更新进度条和时间
    播放器?.let {
        val 当前位置 = it.currentPosition
        val 总时长 = it.duration

        // 添加调试日志
        Log.d("Media3播放服务", "更新进度 - 当前位置: $当前位置, 总时长: $总时长")
        println("Media3播放服务 - 更新进度 - 当前位置: $当前位置, 总时长: $总时长")

        // Duration is negative while unknown, for example on a live stream, so only a positive
        // value is used as divisor. For example, 30000 of 120000 ms gives 25.
        if (总时长 > 0) {
            val 进度 = (当前位置 * 100 / 总时长).toInt()
            remoteViews.setProgressBar(R.id.progress_bar, 100, 进度, false)
            Log.d("Media3播放服务", "设置进度条 - 进度: $进度")
        } else {
            // 如果总时长无效，设置进度为0
            remoteViews.setProgressBar(R.id.progress_bar, 100, 0, false)
            Log.d("Media3播放服务", "总时长无效，设置进度为0")
        }

        val 当前时间文本 = 格式化时间(当前位置)
        val 总时间文本 = 格式化时间(总时长.coerceAtLeast(0)) // 直播时长未知时显示 00:00
        remoteViews.setTextViewText(R.id.tv_current_time, 当前时间文本)
        remoteViews.setTextViewText(R.id.tv_total_time, 总时间文本)

        Log.d(
            "Media3播放服务",
            "设置时间 - 当前: $当前时间文本, 总: $总时间文本"
        )
    } ?: run {
        // 如果播放器为null，设置默认值
        remoteViews.setProgressBar(R.id.progress_bar, 100, 0, false)
        remoteViews.setTextViewText(R.id.tv_current_time, "00:00")
        remoteViews.setTextViewText(R.id.tv_total_time, "00:00")
        Log.d("Media3播放服务", "播放器为null，设置默认值")
    }


    // 设置按钮点击事件
    Log.d("Media3播放服务", "设置按钮点击事件")
    remoteViews.setOnClickPendingIntent(
        R.id.btn_volume,
        创建PendingIntent("apex.haitang.core.播放器.ACTION_VOLUME", 1)
    )
    remoteViews.setOnClickPendingIntent(
        R.id.btn_timer,
        创建PendingIntent("apex.haitang.core.播放器.ACTION_TIMER", 2)
    )
    remoteViews.setOnClickPendingIntent(
        R.id.btn_favorite,
        创建PendingIntent("apex.haitang.core.播放器.ACTION_FAVORITE", 3)
    )

    remoteViews.setOnClickPendingIntent(
        R.id.btn_previous,
        创建PendingIntent("apex.haitang.core.播放器.ACTION_PREVIOUS", 4)
    )
    remoteViews.setOnClickPendingIntent(
        R.id.btn_play_pause,
        创建PendingIntent("apex.haitang.core.播放器.ACTION_PLAY_PAUSE", 5)
    )
    remoteViews.setOnClickPendingIntent(
        R.id.btn_next,
        创建PendingIntent("apex.haitang.core.播放器.ACTION_NEXT", 6)
    )
    Log.d("Media3播放服务", "按钮点击事件设置完成")

    // 创建通知
    val builder = NotificationCompat.Builder(this, 通知频道ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setCustomContentView(remoteViews)
        .setCustomBigContentView(remoteViews)
        .setContentIntent(创建ContentPendingIntent())
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setDefaults(0)
    Log.d("Media3播放服务", "创建通知完成")

    return builder.build()
}
    private fun 创建通知(): Notification {
        return 创建大通知()
    }

    /**
     * Registers the receiver for the six button actions sent by 创建PendingIntent; onDestroy
     * unregisters it only if it was initialized.
     */
    private fun 初始化通知按钮接收器() {
        Log.d("Media3播放服务", "初始化通知按钮接收器")
        通知按钮接收器 = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                Log.d("Media3播放服务", "========================================")
                Log.d("Media3播放服务", "收到广播: $action")
                Log.d("Media3播放服务", "期望的上一曲动作: apex.haitang.core.播放器.ACTION_PREVIOUS")
                Log.d("Media3播放服务", "期望的下一曲动作: apex.haitang.core.播放器.ACTION_NEXT")
                println("Media3播放服务 - 收到广播: $action")

                // 检查action是否为null
                if (action == null) {
                    Log.e("Media3播放服务", "action为null")
                    return
                }

                // These strings must match the actions used in 创建大通知 and in the filter below, or a
                // button tap reaches no branch; unknown actions fall through silently.
                when (action) {
                    "apex.haitang.core.播放器.ACTION_VOLUME" -> {
                        处理音量按钮点击()
                    }

                    "apex.haitang.core.播放器.ACTION_TIMER" -> {
                        处理定时按钮点击()
                    }

                    "apex.haitang.core.播放器.ACTION_FAVORITE" -> {
                        处理收藏按钮点击()
                    }

                    "apex.haitang.core.播放器.ACTION_PREVIOUS" -> {
                        处理上一曲按钮点击()
                    }

                    "apex.haitang.core.播放器.ACTION_PLAY_PAUSE" -> {
                        处理播放暂停按钮点击()
                    }

                    "apex.haitang.core.播放器.ACTION_NEXT" -> {
                        处理下一曲按钮点击()
                    }
                }
            }
        }

        val intentFilter = IntentFilter().apply {
            addAction("apex.haitang.core.播放器.ACTION_VOLUME")
            addAction("apex.haitang.core.播放器.ACTION_TIMER")
            addAction("apex.haitang.core.播放器.ACTION_FAVORITE")
            addAction("apex.haitang.core.播放器.ACTION_PREVIOUS")
            addAction("apex.haitang.core.播放器.ACTION_PLAY_PAUSE")
            addAction("apex.haitang.core.播放器.ACTION_NEXT")
        }
        // From API 33 the receiver must declare whether it is exported; not exporting it means
        // only this app's broadcasts arrive.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(通知按钮接收器, intentFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(通知按钮接收器, intentFilter)
        }
        Log.d("Media3播放服务", "广播接收器已注册")
    }

    private fun 处理音量按钮点击() {
        // The volume button does two jobs: while a timer is shown it cancels the timer, otherwise
        // it toggles mute.
        if (定时标签显示) {
            取消定时关闭()
        } else {
            切换音量静音状态()
        }
    }

    private fun 处理定时按钮点击() {
        if (定时标签显示) {
            // Each tap while a timer runs drops the leftover seconds and adds 10 minutes. For
            // example, 754 s becomes (12 + 10) × 60 = 1320 s; the first tap starts at 600 s.
            定时剩余时间 = (定时剩余时间 / 60 + 10) * 60
        } else {
            定时剩余时间 = 600 // 10分钟
        }
        定时标签显示 = true
        更新通知()

        // 取消之前的定时更新任务
        定时更新任务?.let { 定时更新处理器.removeCallbacks(it) }

        // 创建新的定时更新任务
        定时更新任务 = object : Runnable {
            override fun run() {
                定时剩余时间--
                if (定时剩余时间 > 0) {
                    更新通知()
                    定时更新处理器.postDelayed(this, 1000)
                } else {
                    定时标签显示 = false
                    更新通知()
                    // 停止 only stops the player, which moves it to idle; the service, session and
                    // notification stay in place.
                    停止()
                }
            }
        }
        定时更新处理器.postDelayed(定时更新任务!!, 1000)
    }

    private fun 处理收藏按钮点击() {
        // The toggled value is not read when drawing; the icon depends only on category and
        // artist.
        收藏状态 = !收藏状态
        更新通知()
        // 通知收藏按钮点击监听器
        集_收藏被单击?.收藏()
    }

    private fun 处理上一曲按钮点击() {
        // 添加详细的调试信息
        Log.d(
            "Media3播放服务",
            "处理上一曲按钮点击 - 当前艺术家: $当前艺术家, 当前活动: ${当前活动}"
        )
        println("Media3播放服务 - 处理上一曲按钮点击")

        // 检查是否播放电台
        if ("电台" == 当前艺术家 || "收藏电台" == 当前艺术家) {
            Log.d("Media3播放服务", "检测到播放电台，准备调用MainActivity.playPreviousRadio()")
            println("Media3播放服务 - 检测到播放电台")
            val mainActivity = 当前活动 as? MainActivity
            if (mainActivity != null) {
                Log.d("Media3播放服务", "MainActivity不为null，调用playPreviousRadio()")
                mainActivity.playPreviousRadio()
                return
            }
            // 无法切换电台时按普通播放逻辑处理
            Log.e("Media3播放服务", "MainActivity为null，无法切换电台")
        }
        // 普通播放逻辑
        try {
            Log.d("Media3播放服务", "尝试通过PlayerManager处理上一曲")
            // 添加更多调试信息
            println("Media3播放服务 - 播放列表大小: ${PlayerManager.episodes.size}")
            println("Media3播放服务 - 当前索引: ${PlayerManager.currentIndex}")

            // Any exception from PlayerManager falls back to seeking the player to its previous
            // media item. The player holds one item per play call here, so that seek may not move.
            PlayerManager.playPrevious()
            Log.d("Media3播放服务", "成功通过PlayerManager处理上一曲")
            println("Media3播放服务 - PlayerManager.playPrevious()调用完成")
        } catch (e: Exception) {
            Log.e("Media3播放服务", "调用PlayerManager.playPrevious失败", e)
            println("Media3播放服务 - PlayerManager.playPrevious失败: ${e.message}")
            e.printStackTrace()
            // 如果PlayerManager不可用，直接处理播放器
            播放器?.let {
                try {
                    it.seekToPreviousMediaItem()
                    更新通知()
                    Log.d("Media3播放服务", "成功通过播放器直接处理上一曲")
                } catch (ex: Exception) {
                    Log.e("Media3播放服务", "播放器直接处理上一曲失败", ex)
                }
            }
        }

        // 通知上一曲按钮点击监听器
        集_上一曲被单击?.上一曲()
    }

    private fun 处理下一曲按钮点击() {
        // 添加详细的调试信息
        Log.d(
            "Media3播放服务",
            "处理下一曲按钮点击 - 当前艺术家: $当前艺术家, 当前活动: ${当前活动}"
        )
        println("Media3播放服务 - 处理下一曲按钮点击")

        // 检查是否播放电台
        if ("电台" == 当前艺术家 || "收藏电台" == 当前艺术家) {
            Log.d("Media3播放服务", "检测到播放电台，准备调用MainActivity.playNextRadio()")
            println("Media3播放服务 - 检测到播放电台")
            val mainActivity = 当前活动 as? MainActivity
            if (mainActivity != null) {
                Log.d("Media3播放服务", "MainActivity不为null，调用playNextRadio()")
                mainActivity.playNextRadio()
                return
            }
            // 无法切换电台时按普通播放逻辑处理
            Log.e("Media3播放服务", "MainActivity为null，无法切换电台")
        }
        // 普通播放逻辑
        try {
            Log.d("Media3播放服务", "尝试通过PlayerManager处理下一曲")
            // 添加更多调试信息
            println("Media3播放服务 - 播放列表大小: ${PlayerManager.episodes.size}")
            println("Media3播放服务 - 当前索引: ${PlayerManager.currentIndex}")

            PlayerManager.playNext()
            Log.d("Media3播放服务", "成功通过PlayerManager处理下一曲")
            println("Media3播放服务 - PlayerManager.playNext()调用完成")
        } catch (e: Exception) {
            Log.e("Media3播放服务", "调用PlayerManager.playNext失败", e)
            println("Media3播放服务 - PlayerManager.playNext失败: ${e.message}")
            e.printStackTrace()
            // 如果PlayerManager不可用，直接处理播放器
            播放器?.let {
                try {
                    it.seekToNextMediaItem()
                    更新通知()
                    Log.d("Media3播放服务", "成功通过播放器直接处理下一曲")
                } catch (ex: Exception) {
                    Log.e("Media3播放服务", "播放器直接处理下一曲失败", ex)
                }
            }
        }

        // 通知下一曲按钮点击监听器
        集_下一曲被单击?.下一曲()
    }

    private fun 处理播放暂停按钮点击() {
        // With no player only the listener is notified; nothing else changes.
        播放器?.let {
            if (it.isPlaying) {
                it.pause()
            } else {
                it.play()
            }
            更新通知()
        }

        // 通知播放暂停按钮点击监听器
        集_播放暂停?.播放暂停()
    }

    /**
     * Play path used by the pending hand-off from 静态播放. It builds the player on first use with
     * focus handling taken from the 音频焦点 preference, and it is the only path here that attaches
     * PlayerListener. It replaces the current item and starts playback, starts the cover load and
     * the progress task, and logs any failure without rethrowing.
     */
    private fun 执行播放(uri: Uri, 标题: String?, 艺术家: String?, 封面地址: String?) {
        try {
            Log.d("Media3播放服务", "执行播放 - 播放地址: $uri")
            println("Media3播放服务 - 执行播放 - 播放地址: $uri")
            当前标题 = 标题
            当前艺术家 = 艺术家
            当前封面地址 = 封面地址
            // Must be set before playback starts, because AudioFocusListener reads it on the next
            // focus change.
            当前为视频媒体 = isVideoMedia(uri)
            Log.d("Media3播放服务", "检测到媒体类型 - 是否为视频: $当前为视频媒体")
            if (播放器 == null) {
                val 数据源工厂 = CustomHttpDataSourceFactory()
                自定义数据源工厂 = 数据源工厂
                HlsMediaSource.Factory(数据源工厂)
                val 默认数据源工厂 = DefaultDataSource.Factory(this, 数据源工厂)
                // 是否由播放器处理音频焦点
                val 音频焦点开关 = (AppPrefs.sharedPreferences.getString("音频焦点", "true") ?: "true").toBoolean()
                Log.d("Media3播放服务", "音频焦点开关: $音频焦点开关")
                val player = ExoPlayer.Builder(this)
                    .setMediaSourceFactory(DefaultMediaSourceFactory(默认数据源工厂))
                    .setAudioAttributes(
                        AudioAttributes.DEFAULT,
                        音频焦点开关
                    )
                    .setHandleAudioBecomingNoisy(true)
                    .build()
                播放器 = player
                当前播放器 = player
                // PlayerListener drives auto-advance, progress stop and PlayerManager updates, so
                // a player built by 播放 or 启动播放服务 has none of that.
                player.addListener(PlayerListener(this))
            }
            // The session is reused across items; it is rebuilt only after 停止播放服务 or 设置播放器 has
            // cleared it.
            if (媒体会话 == null) {
                媒体会话 = MediaSession.Builder(
                    this,
                    播放器!!
                ).build()
                当前媒体会话 = 媒体会话
            }
            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(标题)
                        .setArtist(艺术家)
                        .setArtworkUri(if (封面地址 != null && 封面地址.isNotEmpty()) Uri.parse(封面地址) else null)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .build()
                )
                .build()
            播放器!!.setMediaItem(mediaItem)
            播放器!!.prepare()
            播放器!!.play()
            // Runs even for an empty address, which makes the loader switch to the audio-file
            // icon.
            加载封面(封面地址)
            // When called from onCreate the foreground flag is normally still false, so this
            // rebuild is skipped and the startForeground at the end of onCreate shows the
            // notification.
            更新通知()
            启动进度更新()
            Log.d("Media3播放服务", "执行播放成功: $标题")
            println("Media3播放服务 - 执行播放成功: $标题")
        } catch (e: Exception) {
            Log.w("Media3播放服务", "执行播放失败: ${e.message}")
            println("Media3播放服务 - 执行播放失败: ${e.message}")
        }
    }

    /**
     * Posts a rebuilt notification under the foreground ID, and does nothing until some path has
     * set 前台服务已启动 and called startForeground.
     */
    fun 更新通知() {
        if (前台服务已启动) {
            通知管理器系统.notify(通知ID, 创建通知())
        }
    }

    /**
     * Builds the player and session without playing anything and enters the foreground once. Here
     * focus handling is always on, regardless of the preference.
     */
    fun 启动播放服务() {
        try {
            if (播放器 == null) {
                自定义数据源工厂 = CustomHttpDataSourceFactory()
                val 媒体源工厂 = DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        this,
                        自定义数据源工厂!!
                    )
                )
                播放器 = ExoPlayer.Builder(this)
                    .setMediaSourceFactory(媒体源工厂)
                    .setAudioAttributes(
                        AudioAttributes.DEFAULT,
                        true
                    )
                    .setHandleAudioBecomingNoisy(true)
                    .build()
                当前播放器 = 播放器 // 设置当前播放器
            }
            if (媒体会话 == null) {
                媒体会话 = MediaSession.Builder(
                    this,
                    播放器!!
                ).build()
                当前媒体会话 = 媒体会话
            }
            if (!前台服务已启动) {
                前台服务已启动 = true
                startForeground(通知ID, 创建通知())
            }
        } catch (e: Exception) {
            Log.w("Media3播放服务", "启动播放服务失败: ${e.message}")
        }
    }

    /**
     * Public play path for a live instance. It reuses or builds the player and session, then loads
     * the cover or resets it to the default. It replaces the current item, plays at the remembered
     * speed, and either enters the foreground or refreshes the notification. Unlike 执行播放 it does
     * not start the progress task directly; that is left to PlayerListener if one is attached.
     */
    fun 播放(uri: Uri, 标题: String?, 艺术家: String?, 封面地址: String?) {
        try {
            if (播放器 == null) {
                自定义数据源工厂 = CustomHttpDataSourceFactory()
                val 媒体源工厂 = DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        this,
                        自定义数据源工厂!!
                    )
                )
                播放器 = ExoPlayer.Builder(this)
                    .setMediaSourceFactory(媒体源工厂)
                    .setAudioAttributes(
                        AudioAttributes.DEFAULT,
                        true
                    )
                    .setHandleAudioBecomingNoisy(true)
                    .build()
                当前播放器 = 播放器 // 设置当前播放器
            }
            if (媒体会话 == null) {
                媒体会话 = MediaSession.Builder(
                    this,
                    播放器!!
                ).build()
                当前媒体会话 = 媒体会话
            }
            当前标题 = 标题
            当前艺术家 = 艺术家
            当前封面地址 = 封面地址
            当前为视频媒体 = isVideoMedia(uri)
            Log.d("Media3播放服务", "检测到媒体类型 - 是否为视频: $当前为视频媒体")

            if (封面地址 != null && 封面地址.isNotEmpty()) {
                加载封面(封面地址)
            } else {
                // With no cover address, the cover from the previous item is replaced by the
                // default one.
                当前封面 = 默认封面
            }
            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMediaMetadata(
                    androidx.media3.common.MediaMetadata.Builder()
                        .setTitle(当前标题)
                        .setArtist(当前艺术家)
                        .setArtworkUri(if (封面地址 != null && 封面地址.isNotEmpty()) android.net.Uri.parse(
                            封面地址
                        ) else null)
                        .setMediaType(androidx.media3.common.MediaMetadata.MEDIA_TYPE_MUSIC)
                        .build()
                )
                .build()
            播放器!!.setMediaItem(mediaItem)
            播放器!!.prepare()
            播放器!!.play()
            // Applied after play, so the item starts at the remembered speed, 1.0 unless 设置播放速度
            // changed it.
            播放器!!.setPlaybackSpeed(当前播放速度)

            // The first call enters the foreground; later calls only refresh, because
            // startForeground is not repeated while the shared flag is true.
            if (!前台服务已启动) {
                前台服务已启动 = true
                startForeground(通知ID, 创建通知())
            } else {
                // 更新通知
                更新通知()
            }
        } catch (e: Exception) {
            Log.w("Media3播放服务", "播放音频失败: ${e.message}")
        }
    }

    fun 暂停() {
        播放器?.let {
            if (it.isPlaying) {
                it.pause()
                更新通知()
            }
        }
    }

    fun 恢复() {
        播放器?.let {
            if (!it.isPlaying) {
                it.play()
                更新通知()
            }
        }
    }

    /**
     * Used by the sleep timer; the player stays built and can be prepared again by the next play
     * call.
     */
    fun 停止() {
        播放器?.stop()
    }

    /**
     * Abandons focus (not for video media, nor with the 音频焦点 setting off), stops the progress
     * updates, releases the player and session, and removes the foreground notification.
     */
    fun 停止播放服务() {
        // Stops the progress task, abandons focus, releases the player and session, and leaves the
        // foreground. Failures are logged and not rethrown.
        try {
            进度更新任务?.let { 进度更新处理器.removeCallbacks(it) }
            // 释放音频焦点
            if (::音频管理器.isInitialized && ::音频焦点监听器.isInitialized) {
                // Mirrors the conditions for focus handling: nothing is abandoned for video media
                // or when the 音频焦点 preference is off.
                if (!当前为视频媒体 && (AppPrefs.sharedPreferences.getString("音频焦点", "true") ?: "true")
                        .toBoolean()
                ) {
                    @Suppress("DEPRECATION")
                    音频管理器.abandonAudioFocus(音频焦点监听器)
                }
            }

            播放器?.let {
                it.stop()
                it.release()
                // Cleared so the next 播放 or 执行播放 builds a new player instead of using a released
                // one.
                播放器 = null
            }
            媒体会话?.release()
            媒体会话 = null

            // Resetting the shared flag makes 更新通知 a no-op and lets onStartCommand or 播放 enter the
            // foreground again later.
            if (前台服务已启动) {
                前台服务已启动 = false
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
        } catch (e: Exception) {
            Log.w("Media3播放服务", "停止播放服务失败: ${e.message}")
        }
    }

    fun 跳转到(position: Long) {
        播放器?.let {
            it.seekTo(position)
            更新通知()
        }
    }

    fun 获取播放器(): ExoPlayer? {
        return 播放器
    }

    fun 设置播放速度(speed: Float) {
        当前播放速度 = speed
        播放器?.let {
            it.setPlaybackSpeed(speed)
            Log.d("Media3播放服务", "设置播放速度: ${speed}x")
        }
    }

    fun 获取播放速度(): Float {
        // Reads the live player's speed, so it returns 1.0 when no player exists, even if 当前播放速度
        // holds another value.
        return 播放器?.playbackParameters?.speed ?: 1.0f
    }

    fun 设置定时关闭(minutes: Int) {
        // No range check: 0 minutes gives 0 s, the first tick takes it to -1, and playback stops
        // after about one second.
        定时剩余时间 = minutes * 60
        定时标签显示 = true
        更新通知()

        // 取消之前的定时更新任务
        定时更新任务?.let { 定时更新处理器.removeCallbacks(it) }

        // 创建新的定时更新任务
        定时更新任务 = object : Runnable {
            override fun run() {
                定时剩余时间--
                if (定时剩余时间 > 0) {
                    更新通知()
                    定时更新处理器.postDelayed(this, 1000)
                } else {
                    定时标签显示 = false
                    更新通知()
                    停止()
                }
            }
        }
        定时更新处理器.postDelayed(定时更新任务!!, 1000)
    }

    /**
     * Stops the countdown and hides the label without touching playback.
     */
    fun 取消定时关闭() {
        定时剩余时间 = 0
        定时标签显示 = false
        定时更新任务?.let { 定时更新处理器.removeCallbacks(it) }
        更新通知()
    }

    /**
     * Starts a one-second repeating task that rebuilds the notification and pushes position and
     * duration to PlayerManager and its progress listeners. It removes any earlier task first, so
     * only one runs. The task reposts itself every time and stops only when 停止播放服务, PlayerListener
     * on end or idle, or the next call here removes it, so it keeps ticking while paused.
     */
    internal fun 启动进度更新() {
        // 添加调试信息
        Log.d("Media3播放服务", "启动进度更新")
        println("Media3播放服务 - 启动进度更新")

        // 先移除之前的回调，确保不会重复执行
        进度更新任务?.let { 进度更新处理器.removeCallbacks(it) }

        // 使用Runnable对象替代Lambda表达式，以便可以移除
        进度更新任务 = object : Runnable {
            override fun run() {
                Log.d("Media3播放服务", "执行进度更新任务")
                println("Media3播放服务 - 执行进度更新任务")
                更新通知()

                // 添加进度更新逻辑
                val player = 播放器
                if (player != null) {
                    val currentPosition = player.currentPosition
                    val duration = player.duration

                    // 更新播放位置
                    PlayerManager.setPositionMs(currentPosition)
                    PlayerManager.setDurationMs(duration)

                    // 通知进度监听者
                    for (listener in PlayerManager.getProgressListeners()) {
                        listener.onProgress(currentPosition, duration)
                    }
                }

                进度更新处理器.postDelayed(this, 1000)
            }
        }
        进度更新处理器.postDelayed(进度更新任务!!, 1000)
    }

    /**
     * Returns null after 停止播放服务 or 设置播放器 has cleared the session, and Media3 then rejects the
     * connecting controller.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return 媒体会话
    }

    override fun onCreate() {
        super.onCreate()
        // The system services come first, because 执行播放, the focus listener and 停止播放服务 depend on
        // these lateinit fields.
        通知管理器系统 = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        音频管理器 = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        初始化音频焦点监听器()
        // The default cover is built before any play call so the loader's last fallback and the 播放
        // reset have a bitmap.
        默认封面 = drawableToBitmap(resources.getDrawable(R.drawable.shiji_default_cover, theme))
        当前封面 = 默认封面
        服务实例列表.add(this)
        初始化通知按钮接收器()
        // 收藏按钮：由当前活动收藏正在播放的内容
        事件_收藏被单击(object : FavoriteClickListener { override fun 收藏() { (当前活动 as? MainActivity)?.favoritePlaying() } })
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                通知频道ID, "播放通知",
                NotificationManager.IMPORTANCE_MAX
            )
            // 设置通知频道属性
            channel.setShowBadge(false) // 不显示角标
            channel.setSound(null, null) // 不播放声音
            channel.enableVibration(false) // 不震动
            channel.enableLights(false) // 不闪灯
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            // This value wins over the MAX passed to the constructor because the channel is
            // created only afterwards. Once created, the system keeps the channel's importance, so
            // changing it here does not affect installs that already have the channel.
            channel.importance = NotificationManager.IMPORTANCE_HIGH
            通知管理器系统.createNotificationChannel(channel)
        }
        Log.d("Media3播放服务", "服务 onCreate 被调用")
        println("Media3播放服务 - 服务 onCreate 被调用")
        // Plays an item queued by 静态播放 before the service existed; clearing the URI stops
        // onStartCommand from starting it again.
        if (待播放Uri != null) {
            Log.d("Media3播放服务", "执行待播放任务: $待播放标题")
            println("Media3播放服务 - 执行待播放任务: $待播放标题")
            执行播放(待播放Uri!!, 待播放标题, 待播放艺术家, 待播放封面地址)
            待播放Uri = null
        }
        // Set just before startForeground so the first notification is posted; from then on 更新通知
        // is active.
        前台服务已启动 = true
        startForeground(通知ID, 创建通知())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Covers 静态播放 calls made while the service is already running, when onCreate does not run
        // again.
        待播放Uri?.let {
            执行播放(it, 待播放标题, 待播放艺术家, 待播放封面地址)
            待播放Uri = null
        }
        // 停止播放服务后再次启动时重新进入前台
        if (!前台服务已启动) {
            前台服务已启动 = true
            startForeground(通知ID, 创建通知())
        }
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY
    }

    /**
     * Clears the custom data source's request headers; it is the same call PlayerListener makes on
     * end or idle.
     */
    fun 播放完成() {
        // 清除请求头
        Media3u64adu653eu670du52a1.清除请求头()
    }

    /**
     * 初始化音频焦点监听器
     */
    private fun 初始化音频焦点监听器() {
        音频焦点监听器 = AudioFocusListener(this)
    }

    /**
     * 判断是否为视频媒体
     */
    private fun isVideoMedia(uri: Uri): Boolean {
        val path = uri.toString().lowercase()
        return path.endsWith(".mp4") || path.endsWith(".mkv") ||
                path.endsWith(".avi") || path.endsWith(".mov") ||
                path.endsWith(".wmv") || path.endsWith(".flv") ||
                path.contains("bilivideo") || path.contains("upos-sz-")
    }

    /**
     * Removes this instance from the shared list, unregisters the receiver, cancels the timer and
     * shuts down both executors before releasing playback through 停止播放服务. shutdown still lets an
     * already queued cover load finish.
     */
    override fun onDestroy() {
        // 从服务实例列表移除当前实例
        服务实例列表.remove(this)
        // 释放通知按钮接收器
        if (::通知按钮接收器.isInitialized) {
            unregisterReceiver(通知按钮接收器)
        }
        // 取消定时更新任务
        定时更新任务?.let { 定时更新处理器.removeCallbacks(it) }
        // 关闭执行器服务
        执行器服务.shutdown()
        // 关闭封面加载执行器
        封面加载执行器.shutdown()
        // 释放音频焦点、播放器与媒体会话，停止进度更新
        停止播放服务()
        // 调用父类的onDestroy方法
        super.onDestroy()
    }

    interface ClickListener {
        fun 被单击()
    }

    /**
     * The listener setters are instance methods but store into the companion, so the last call
     * from any instance wins.
     */
    fun 事件_被单击(listener: ClickListener?) {
        集_被单击 = listener
    }

    // 上一曲按钮被点击事件接口
    interface PreviousTrackClickListener {
        fun 上一曲()
    }

    fun 事件_上一曲被单击(listener: PreviousTrackClickListener?) {
        集_上一曲被单击 = listener
    }

    // 下一曲按钮被点击事件接口
    interface NextTrackClickListener {
        fun 下一曲()
    }

    fun 事件_下一曲被单击(listener: NextTrackClickListener?) {
        集_下一曲被单击 = listener
    }

    // 定时关闭倒计时事件接口
    interface TimerCountdownListener {
        fun 定时关闭倒计时()
    }

    fun 事件_定时关闭倒计时(listener: TimerCountdownListener?) {
        集_定时关闭倒计时 = listener
    }

    // 播放暂停按钮被点击事件接口
    interface PlayPauseListener {
        fun 播放暂停()
    }

    fun 事件_播放暂停(listener: PlayPauseListener?) {
        集_播放暂停 = listener
    }

    // 收藏按钮被点击事件接口
    interface FavoriteClickListener {
        fun 收藏()
    }

    fun 事件_收藏被单击(listener: FavoriteClickListener?) {
        集_收藏被单击 = listener
    }

    interface VolumeMuteListener {
        fun 音量静音()
    }

    fun 事件_音量静音(listener: VolumeMuteListener?) {
        集_音量静音 = listener
    }
}
