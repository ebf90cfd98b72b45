/*
 * Shows a preview of one video or image file named in the intent extras, and saves it once the
 * server allows. initData reads the path, title and funType and sends an appStates report. init
 * then either plays the file through a MediaPlayer bound to the SurfaceView (any funType but 3) or
 * draws the decoded image onto that surface (funType 3). While playing, a Timer sends message 1234
 * once a second, and mHandler updates the seek bar and elapsed time on the main thread. Saving
 * asks appStates with stage 4 and, on status 1, moves the file into a gallery folder and opens
 * SaveSuccActivity with the new path.
 */
package com.pridenix.watermark.ui.videoclip

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.graphics.Paint
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.pridenix.watermark.R
import com.pridenix.watermark.network.https.HttpsManager
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.ui.WebActivity
import com.pridenix.watermark.ui.base.BaseActivity
import com.pridenix.watermark.ui.model.AppStatesModel
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.FileUtils
import com.pridenix.watermark.utils.ScreenUtils
import com.pridenix.watermark.utils.SharedPreferencesUtils
import com.pridenix.watermark.utils.TimeUtils
import com.pridenix.watermark.utils.Tools

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * One screen owns at most one player and one progress timer; doPlay, releasePlayer, play and
 * onDestroy are the only places that replace or clear them.
 */
class PreviewActivity : BaseActivity() {
    /**
     * Null until a surface exists and after releasePlayer, so each use first checks it or asserts
     * it with !!.
     */
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * A new timer is made on every start in play and cancelled on every play tap and in onDestroy,
     * so at most one is left running.
     */
    private var mTimer: Timer? = null
    private var filePath: String? = null
    private var title: String? = null
    /**
     * The value 3 selects the image path everywhere (init, appStates); any other value selects the
     * video path.
     */
    private var funType: Int = 0

    /**
     * False at start (portrait with title and save button shown); only switchFullScreen flips it.
     */
    private var isFullScreen = false

    private val include_title by lazy { findViewById<View>(R.id.include_title) }
    private val tv_title by lazy { findViewById<TextView>(R.id.tv_title) }
    private val cropFrameView by lazy { findViewById<SurfaceView>(R.id.cropFrameView) }
    private val include_video_control by lazy { findViewById<View>(R.id.include_video_control) }
    private val iv_video_play by lazy { findViewById<ImageView>(R.id.iv_video_play) }
    private val seekbar_control by lazy { findViewById<SeekBar>(R.id.seekbar_control) }
    private val tv_video_curProcess by lazy { findViewById<TextView>(R.id.tv_video_curProcess) }
    private val tv_video_total by lazy { findViewById<TextView>(R.id.tv_video_total) }
    private val btn_save by lazy { findViewById<Button>(R.id.btn_save) }

    /**
     * Built during construction, so it is tied to the main thread's looper; the timer thread posts
     * here because it may not touch views. Returning false also lets Handler.handleMessage run,
     * which this class does not override.
     */
    private val mHandler = Handler(Handler.Callback { message ->

        if (message.what == 1234 && mMediaPlayer != null) {
            // The seek bar max is the duration in milliseconds, so the position carries over
            // unchanged: at 65000 ms played, the progress is 65000.
            tv_video_curProcess.text =TimeUtils.formatTime(mMediaPlayer!!.currentPosition.toLong())
            seekbar_control.progress = mMediaPlayer!!.currentPosition
        }

        false
    })

    override fun getLayoutResId() = R.layout.activity_preview

    /**
     * extras!! throws if the activity was started without extras; the appStates call here passes
     * stage 3 and no listener, so its reply is ignored.
     */
    override fun initData() {
        val extras = intent.extras
        filePath = extras!!.getString("filePath")
        title = extras.getString("title")
        funType = extras.getInt("funType")
        HttpsManager.appStates(funType, 3)

    }

    /**
     * Relies on title, filePath and funType as set in initData; on the video path, filePath!!
     * throws if the path extra was missing.
     */
    override fun init() {
        super.init()
        tv_title.text = title
        setSurfaceViewCorner()
        if (funType != 3) {
            setPlayCallback(filePath!!,cropFrameView)
            initControl()
        }else{
            setImgCallBack(cropFrameView)
        }
        initViewsWithClick(R.id.btn_save, R.id.iv_back, R.id.iv_video_play,R.id.iv_fillScreen)
    }

    /**
     * Gives the frame 10 dp rounded corners; the outline is computed from the view's size whenever
     * it is requested, so it follows the resizes done by changeVideoSize, drawBitmap and
     * switchFullScreen.
     */
    private fun setSurfaceViewCorner() {

        // clip the surface to a rounded outline
        cropFrameView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, ScreenUtils.dp2px(10).toFloat())
            }
        }
        cropFrameView.clipToOutline = true
    }

    /**
     * Play stays disabled until onPrepared enables it. Seeking happens only when the thumb is
     * released, so dragging does not seek at each step.
     */
    private fun initControl() {
        iv_video_play.isEnabled = false
        seekbar_control.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mMediaPlayer!!.seekTo(seekBar!!.progress)
            }
        })

    }

    /**
     * The player can only be built once the surface exists, so doPlay runs from surfaceCreated;
     * each new surface (such as on returning to the screen) gets a fresh player from doPlay.
     */
    private fun setPlayCallback(filePath:String,surfaceView:SurfaceView) {

        surfaceView.holder.addCallback(object :SurfaceHolder.Callback{
            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                // The screen went to the background: playback pauses (the tap's pause, so the
                // icon shows play); the next surface gets a new player from the start.
                if (mMediaPlayer?.isPlaying == true) play()
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                val surface = holder!!.surface
                doPlay(filePath,surface)

            }
        })

    }

    /**
     * Returns at once for a null surface or empty path. Any older player is released first so only
     * one exists. Listeners are set before prepareAsync so onPrepared cannot be missed, and that
     * call returns before preparation ends; the controls appear only in onPrepared.
     */
    private fun doPlay(filePath: String,surface: Surface?) {
        if (surface==null||TextUtils.isEmpty(filePath))
            return
        releasePlayer()
        try {
            mMediaPlayer = MediaPlayer()

            setPrepareListener()
            mMediaPlayer!!.setDataSource(filePath)
            mMediaPlayer!!.setSurface(surface)
            mMediaPlayer!!.prepareAsync()
        } catch (ex: IOException) {
            ex.printStackTrace()
            // A file that can't be opened leaves no unprepared player for releasePlayer to stop.
            mMediaPlayer!!.release()
            mMediaPlayer = null
            Tools.showToast("视频无法播放")
        }

    }

    /**
     * Playback does not start by itself: onPrepared only reveals the controls and enables the play
     * button, and the user's tap on play starts it.
     */
    private fun setPrepareListener() {
        if (mMediaPlayer == null)
            return
        mMediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {

            override fun onPrepared(mp: MediaPlayer) {
                include_video_control.visibility=View.VISIBLE
                iv_video_play.isEnabled = true
                val duration = mp.duration
                // A 90500 ms clip gives max 90500, matching currentPosition's units for the
                // handler and seekTo.
                seekbar_control.max = duration
                tv_video_total.text =TimeUtils.formatTime(duration.toLong())
            }

        })

        mMediaPlayer!!.setScreenOnWhilePlaying(true)
        // At the end the clip rewinds and pauses via replay; the timer from play keeps running, so
        // its next tick shows position 0.
        mMediaPlayer!!.setOnCompletionListener {
            replay()
        }

        mMediaPlayer!!.setOnVideoSizeChangedListener { _, _, _ ->
            changeVideoSize()

        }
    }

    /**
     * Sizes the frame from the video's shape. Width >= height (1920x1080, or a 0x0 size reported
     * before the size is known) gives 333x187 dp with a 46 dp bottom margin. A taller video
     * (720x1280) gives 150x267 dp with a 23 dp bottom margin.
     */
    private fun changeVideoSize() {
        val videoWidth = mMediaPlayer!!.videoWidth
        val videoHeight = mMediaPlayer!!.videoHeight

        // The cast assumes the SurfaceView sits in a RelativeLayout; any other parent throws
        // ClassCastException.
        val layoutParams=cropFrameView.layoutParams as RelativeLayout.LayoutParams

        if (videoWidth>=videoHeight){
            layoutParams.width=ScreenUtils.dp2px(333)
            layoutParams.height=ScreenUtils.dp2px(187)
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13),ScreenUtils.dp2px(46))
        }else{
            layoutParams.width=ScreenUtils.dp2px(150)
            layoutParams.height=ScreenUtils.dp2px(267)
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13),ScreenUtils.dp2px(23))

        }
        // Assigning the params back is what makes the view lay itself out again at the new size.
        cropFrameView.layoutParams = layoutParams

    }

    /**
     * Nulling the field after release makes every later null check treat the player as gone.
     */
    private fun releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }

    private fun replay() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.seekTo(0)
            mMediaPlayer!!.pause()
            iv_video_play.setImageResource(R.mipmap.icon_player_bf)
        }
    }

    /**
     * Toggles playback. Starting makes a timer with no delay and a 1000 ms period, so the position
     * shows at once and then each second. Pausing leaves no timer, so the display freezes at the
     * paused position.
     */
    private fun play() {
        if (mMediaPlayer != null) {
            // Each tap ends the running timer; a start makes a new one.
            mTimer?.cancel()
            if (!mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.start()
                mTimer = Timer()
                mTimer!!.schedule(object : TimerTask() {
                    override fun run() {

                        mHandler.sendEmptyMessage(1234)
                    }

                }, 0, 1000)
                iv_video_play.setImageResource(R.mipmap.icon_player_zt)
            } else {
                mMediaPlayer!!.pause()
                iv_video_play.setImageResource(R.mipmap.icon_player_bf)
            }
        }
    }

    /**
     * The image is drawn only from surfaceCreated, so each new surface is painted again with the
     * full decode and scale.
     */
    private fun setImgCallBack(surfaceView: SurfaceView){
       surfaceView.holder.addCallback(object :SurfaceHolder.Callback{
           override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
           }

           override fun surfaceDestroyed(holder: SurfaceHolder?) {
           }

           override fun surfaceCreated(holder: SurfaceHolder?) {
                drawBitmap(holder)
           }
       })

    }

    /**
     * Picks the frame size by the same width >= height rule as changeVideoSize and stretches the
     * image to exactly that size without keeping its ratio: a 4000x3000 photo is drawn at 333x187
     * dp from the corner at 0,0.
     */
    private fun drawBitmap(holder: SurfaceHolder?) {
        if (holder==null)return
        val paint=Paint()
        paint.isAntiAlias=true
        paint.style= Paint.Style.STROKE
        var width=0
        var height=0
        // A file that doesn't decode is not drawn.
        val bitmap = BitmapFactory.decodeFile(filePath) ?: return
        val layoutParams=cropFrameView.layoutParams as RelativeLayout.LayoutParams
        if (bitmap.width>=bitmap.height){
            width=ScreenUtils.dp2px(333)
            height=ScreenUtils.dp2px(187)
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13),ScreenUtils.dp2px(46))
        }else{
            width=ScreenUtils.dp2px(150)
            height=ScreenUtils.dp2px(267)
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13),ScreenUtils.dp2px(23))
        }

        layoutParams.width=width
        layoutParams.height=height
        cropFrameView.layoutParams=layoutParams

        val tempBitmap =Bitmap.createScaledBitmap(bitmap,width,height,true)
        // The decode is kept when it already had the frame's size: it is the bitmap drawn.
        if(!bitmap.isRecycled && tempBitmap !== bitmap){
            bitmap.recycle()
        }
        // Each lockCanvas is paired with unlockCanvasAndPost, which both shows the frame and
        // unlocks the surface.
        val canvas=holder.lockCanvas()
        canvas.drawBitmap(tempBitmap,0f,0f,paint)
        holder.unlockCanvasAndPost(canvas)

    }

    override fun onViewClick(view: View?) {
        when (view!!.id) {
            R.id.btn_save -> appStates()//保存文件
            R.id.iv_back -> finish()//返回
            R.id.iv_video_play -> play()//播放
            R.id.iv_fillScreen -> switchFullScreen()//全屏
        }
    }

    /**
     * Full screen forces landscape, lets the frame fill the parent and hides the title and save
     * button. Leaving it forces portrait and sets the frame to full width by 187 dp, whatever size
     * changeVideoSize or drawBitmap chose before.
     */
    private fun switchFullScreen() {
        if (isFullScreen){
            isFullScreen=false

            requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val layoutParams=RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,ScreenUtils.dp2px(187))
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13),0)
            cropFrameView.layoutParams=layoutParams

            include_title.visibility=View.VISIBLE
            btn_save.visibility=View.VISIBLE
        }else{
            isFullScreen=true

            requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            val layoutParams=RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)
            layoutParams.setMargins(0, 0, 0,0)
            cropFrameView.layoutParams=layoutParams

            include_title.visibility=View.GONE
            btn_save.visibility=View.GONE
        }
    }

    /**
     * Asks the server with stage 4 before saving. Status 1 saves and opens SaveSuccActivity with
     * the saved path, which is an empty string if the move failed. Status 2 opens WebActivity on a
     * purchase page whose query carries the user id and funType. Status 3 shows a toast, and any
     * other status does nothing. model.info!! throws if the reply lacks info. A failure is only
     * logged.
     */
    private fun appStates() {
        HttpsManager.appStates(funType,4, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                val model = resultObj as AppStatesModel
                val info = model.info!!
                when (info.status) {
                    1 -> {
                        var savePath = ""
                        // Uses the same split as init: funType 3 is the image, anything else is
                        // the video.
                        if (funType != 3) {
                            //保存视频
                            savePath = saveVideoPhoto()
                        } else {
                            savePath = saveImagePhoto()
                        }
                        val bundle = Bundle()
                        bundle.putString("filePath", savePath)
                        bundle.putString("title", title)
                        bundle.putInt("funType", funType)
                        ActivityManager.go2Activity(this@PreviewActivity, SaveSuccActivity::class.java, bundle)
                    }
                    2 -> {
                        Tools.showToast("非会员且无免费次数")
                        val bundle = Bundle()
                        bundle.putString("url", "http://m.payments.example/video/purchase?appid=1&version_id=100&qd=pridenix&useri_id=" + SharedPreferencesUtils.userBean.id + "&from_fun=" + funType)
                        ActivityManager.go2Activity(this@PreviewActivity, WebActivity::class.java, bundle)
                    }
                    3 -> Tools.showToast("未登录或token失效")
                }
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", reasonObj.toString())

            }
        })
    }

    /**
     * @Description:保存图片到系统相册,成功则返回文件路径，否则返回空字符串
     */
    private fun saveImagePhoto():String {

        var savePath= ""
        val suffix = FileUtils.getFileSuffix(filePath!!)
        // The name joins a millisecond timestamp with the source's own suffix, so saves made at
        // different moments get different names.
        val newfile = File(FileUtils.getCAMERA_PATH()+"image_"+System.currentTimeMillis()+suffix)
        val isMove = FileUtils.moveFileTo(File(filePath), newfile)
        if (isMove) {
            val uri = Uri.fromFile(newfile)
            // Asks the media scanner to index the moved file so gallery apps list it.
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            sendBroadcast(mediaScanIntent)
            Tools.showToast("保存成功"+newfile.absolutePath)
            savePath=newfile.absolutePath

        } else {
            Tools.showToast("保存失败")

        }
        return savePath
    }

    /**
     * @Description:保存视频到本地相册
     */
    private fun saveVideoPhoto():String {

        // Like saveImagePhoto, returns the new absolute path on success and an empty string on
        // failure.
        var savePath= ""
        val newfile = File(FileUtils.getVIDEO_PATH())
        val isMove = FileUtils.moveFileTo(File(filePath), newfile)
        if (isMove) {
            // Scanning the moved file where it lies makes it visible to gallery apps (MediaStore
            // refuses an insert that sets its _data path).
            MediaScannerConnection.scanFile(this, arrayOf(newfile.absolutePath), null, null)
            Tools.showToast("保存成功"+newfile.absolutePath)
            savePath=newfile.absolutePath
        } else {
            Tools.showToast("保存失败")

        }

        return savePath

    }

    /**
     * Stops and frees the player, and ends the progress timer, when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
        // The timer is cancelled here as well, because pausing through play is not guaranteed
        // before the screen is destroyed.
        mTimer?.cancel()
    }

}
