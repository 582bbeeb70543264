/*
 * Previews a theme video and offers the main app. It shows the title, author and cover from
 * ThemeData.themeVideoInfos and plays the video in the VideoView when the cover is tapped. While
 * the video plays, a looping bounce runs across the answer, refuse and hangup views: playAni
 * starts it and stopAni ends it. The tips button either opens the main app or downloads its APK on
 * a worker thread. Download progress, download completion and reloaded data reach the UI through
 * the handler's message codes. The fields currentPosition and hasBreak carry the paused position
 * across onPause, so the next videoPlay resumes from it.
 */
package com.velrario.linggan.theme.id3221;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.velrario.linggan.app.ThemeApplication;
import com.velrario.linggan.data.ThemeData;
import com.velrario.linggan.entity.DownloadFile;
import com.velrario.linggan.entity.DownloadFile.OnDownloadListener;
import com.velrario.linggan.util.CommonFunctions;
import com.velrario.linggan.util.FileHelper;
import com.velrario.linggan.util.NetConnectUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lint suppression covers the two handlers below. They are anonymous inner classes and keep a
 * reference to this activity.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class MainPage extends Activity implements OnClickListener {

    private View pause;

    private View video;

    private ProgressBar playProgress;

    private VideoView pv;

    private AudioManager audioManager;

    // Created during activity construction, so messages are handled on the main thread. Code 0
    // carries the downloaded byte count, code 1 means the APK is ready, and code 3 repaints the
    // header from the current ThemeData. Code 3 matters because this handler is also passed to
    // ThemeApplication.loadData.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The cast matches onDownload, which boxes a long into msg.obj.
                    long downloadData = (Long) msg.obj;
                    if (downloadFile != null) {
                        // The max and the progress are both byte counts, so the bar shows the
                        // downloaded fraction.
                        progess.setMax((int) downloadFile.getNetFileSize());
                        progess.setProgress((int) downloadData);
                    }
                    break;
                case 1:
                    downloadFinish();
                    break;
                case 3:
                    title.setText(ThemeData.themeVideoInfos.getVideoName());
                    singer.setText(ThemeData.themeVideoInfos.getVideoAuthor());
                    if (new File(ThemeData.themeVideoInfos.getLocalBitPath()).exists()) {
                        ImageLoader.getInstance().displayImage("file://" + ThemeData.themeVideoInfos.getLocalBitPath(), pic,
                                ThemeApplication.options);
                    } else {
                        ImageLoader.getInstance().displayImage(ThemeData.themeVideoInfos.getPicurlbig(), pic,
                                ThemeApplication.options);
                    }
                    // The substitution reads the text currently on screen. If onCreate ran without
                    // data, the "title" and "app" placeholders are still present and get filled
                    // here.
                    words = tipsWord.getText().toString().replace("title", "\"" + ThemeData.themeVideoInfos.getVideoName() + "\"").replace("app", app);
                    tipsWord.setText(words);
                    break;
            }
        }
    };

    private ImageView pic;

    private TextView title;

    private TextView singer;

    private ProgressBar progess;

    private View waitAni;

    private View hangup;

    private View refuse;

    private View answer;

    // These three flags are set by the animation listeners and show which of the three views is
    // bouncing. At most one is true at a time.
    protected boolean isAnswerJump;

    protected boolean isRefuseJump;

    protected boolean isHangupJump;

    private View setting;

    private View wait;

    private TextView tipsWord;

    // The back key posts here, so finish runs from the message queue rather than inside onKeyDown.
    @SuppressLint("HandlerLeak")
    private Handler uIHandler = new Handler() {
        public void handleMessage(Message msg) {
            finish();
        }
    };

    // The three sets are chained in a cycle by their end listeners: answer, then refuse, then
    // hangup, then answer again.
    private AnimationSet answerJump;

    private AnimationSet refuseJump;

    private AnimationSet hangupJump;

    private View tips;

    private String words;

    protected DownloadFile downloadFile;

    private Button settingButtom;

    private View settingProgress;

    // True while the APK download is running. While it is true, tapping the tips overlay does not
    // close it. The download thread writes it and the UI thread reads it.
    private boolean isDownload = false;

    // The text that replaces the "app" placeholder in the tips wording.
    private String app;

    // 计时器控制本地视频进度条增长
    protected Timer localVideoPlayTimer;

    // 暂停的时候记录下位置，用于播放的回溯
    private int currentPosition;

    // 中断标识，恢复播放时用于回到暂停位置
    private boolean hasBreak;

    protected Timer loadDataTimer;

    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, otherwise the window feature
        // request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.app_main_page);
        audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);

        title = this.findViewById(R.id.title);
        singer = this.findViewById(R.id.singer);

        // themeVideoInfos may still be null here, so the labels fall back to empty text.
        title.setText(ThemeData.themeVideoInfos == null ? "" : ThemeData.themeVideoInfos.getVideoName());
        singer.setText(ThemeData.themeVideoInfos == null ? "" : ThemeData.themeVideoInfos.getVideoAuthor());
        app = getResources().getString(R.string.app);
        tipsWord = this.findViewById(R.id.tips_word);
        pic = this.findViewById(R.id.theme_pic);

        // Placeholder substitution and cover loading are skipped when there is no data. Message
        // code 3 does the same work later.
        if (ThemeData.themeVideoInfos != null) {
            words = tipsWord.getText().toString().replace("title", "\"" + ThemeData.themeVideoInfos.getVideoName() + "\"")
                    .replace("app", app);
            tipsWord.setText(words);
            if (new File(ThemeData.themeVideoInfos.getLocalBitPath()).exists()) {
                ImageLoader.getInstance().displayImage("file://" + ThemeData.themeVideoInfos.getLocalBitPath(), pic,
                        ThemeApplication.options);
            } else {
                ImageLoader.getInstance().displayImage(ThemeData.themeVideoInfos.getPicurlbig(), pic,
                        ThemeApplication.options);
            }
        }

        pv = this.findViewById(R.id.pv);
        playProgress = this.findViewById(R.id.player_progress);
        video = this.findViewById(R.id.theme_video);
        pause = this.findViewById(R.id.pause);
        wait = this.findViewById(R.id.preview_wait);
        waitAni = this.findViewById(R.id.preview_wait_ani);
        hangup = this.findViewById(R.id.ring4_hangup);
        refuse = this.findViewById(R.id.ring4_refuse);
        answer = this.findViewById(R.id.ring4_answer);
        setting = this.findViewById(R.id.setting);
        tips = this.findViewById(R.id.tips);
        settingButtom = this.findViewById(R.id.tips_buttom);
        settingProgress = this.findViewById(R.id.preview_setting_progress_bg);
        progess = this.findViewById(R.id.preview_setting_progress);

        // If the main app is already installed, the button is relabelled with the jump text that
        // downloadFinish also uses.
        if (CommonFunctions.mainApkExists(this.getApplication(), ThemeApplication.mainApk)) {
            settingButtom.setText(this.getResources().getString(R.string.button_jump));
        }

        // The rotation pivots on the view's centre. It turns once per second, forever, at constant
        // speed because of the linear interpolator.
        RotateAnimation rotateani = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateani.setDuration(1000);
        rotateani.setRepeatCount(Animation.INFINITE);
        rotateani.setInterpolator(new LinearInterpolator());
        waitAni.startAnimation(rotateani);

        pic.setOnClickListener(this);
        // When playback ends, the view returns to the cover and opens the tips. openTips also
        // pauses, which stops the bounce and records the position.
        pv.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                video.setVisibility(View.GONE);
                pause.setVisibility(View.VISIBLE);
                pic.setVisibility(View.VISIBLE);
                openTips();
            }
        });

        // VideoView.setOnInfoListener needs API 17, one level above JELLY_BEAN, so older devices
        // get no buffering spinner updates.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            pv.setOnInfoListener(new OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    switch (what) {
                        //开始加载
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            wait.setVisibility(View.VISIBLE);
                            break;
                        //加载结束
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            wait.setVisibility(View.GONE);
                            break;
                    }
                    // Returning true marks every info event as handled.
                    return true;
                }
            });
        }

        pv.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playAni();
                wait.setVisibility(View.GONE);
                video.setVisibility(View.VISIBLE);
                // Whether the local copy exists decides the progress source. For a local file, a
                // timer polls. For a stream, the buffering callback is used.
                if (new File(ThemeData.themeVideoInfos.getLocalUrl()).exists()) {
                    // 本地视频的播放进度显示
                    if (localVideoPlayTimer != null) {
                        localVideoPlayTimer.cancel();
                    }
                    localVideoPlayTimer = new Timer();
                    // The timer first runs after 200 ms and then every 200 ms on the timer's own
                    // thread. Example: at 15000 ms of a 60000 ms video, 15000*100/60000 gives 25.
                    // The secondary bar stays at 100 because a local file is fully available.
                    localVideoPlayTimer.schedule(new TimerTask() {
                        public void run() {
                            int currentPosition = pv.getCurrentPosition();
                            int duration = pv.getDuration();
                            // The bar is left untouched until playback has moved off position 0.
                            if (currentPosition != 0) {
                                playProgress.setProgress(currentPosition * 100 / duration);
                                playProgress.setSecondaryProgress(100);
                            }

                        }
                    }, 200, 200);
                } else {
                    // 网络视频按缓冲回调更新进度
                    mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        // These fields shadow the activity's currentPosition, so progress updates
                        // never overwrite the saved pause position.
                        private int currentPosition;
                        private int duration;

                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            currentPosition = pv.getCurrentPosition();
                            duration = pv.getDuration();
                            if (currentPosition != 0) {
                                playProgress.setProgress(currentPosition * 100 / duration);
                                // The secondary bar shows the buffered percent reported by the
                                // player.
                                playProgress.setSecondaryProgress(percent);
                            }
                        }
                    });
                }
            }
        });

        // Playback toggles on ACTION_DOWN. Returning true consumes the gesture, and other actions
        // return false.
        pv.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // 按下时切换暂停/播放
                boolean result = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (pv.isPlaying()) {
                            videoPause();
                        } else {
                            videoPlay();
                        }
                        result = true;
                        break;
                }
                return result;
            }
        });

        setting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 没网络时候提示用户
                if (ThemeData.noData && new NetConnectUtil().isMobileConnected(MainPage.this.getApplication())) {
                    ThemeApplication.loadData(handler);
                } else if (new NetConnectUtil().isMobileConnected(MainPage.this.getApplication())) {
                    openTips();
                    System.out.println("apk url" + ThemeData.apkUrl);
                } else {
                    Toast.makeText(MainPage.this.getApplication(), getResources().getString(R.string.no_connected_tips),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        tips.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay stays open during a download so the progress bar remains visible.
                if (!isDownload) {
                    closeTips();
                }
            }
        });

        settingButtom.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng session tracking needs onPause and onResume to be paired.
        MobclickAgent.onPause(this);
        waitAni.clearAnimation();
        // The local progress timer is stopped and cleared. onPrepared creates a new one.
        if (localVideoPlayTimer != null) {
            localVideoPlayTimer.cancel();
            localVideoPlayTimer = null;
        }
        // hasBreak is set only when the video was actually playing. videoPlay then seeks back to
        // currentPosition.
        if (pv.isPlaying()) {
            videoPause();
            hasBreak = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    // The download runs off the UI thread. It reports back only through handler messages.
    protected void downloadApk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    // The local path is the download folder plus the last path segment of apkUrl.
                    // For example, "a/b/c.apk" yields "c.apk".
                    downloadFile = new DownloadFile(ThemeApplication.getDownloadFolder()
                            + ThemeData.apkUrl.substring(ThemeData.apkUrl.lastIndexOf("/") + 1, ThemeData.apkUrl.length()),
                            ThemeData.apkUrl);
                    // An already complete file skips the network and goes straight to
                    // downloadFinish through code 1.
                    if (downloadFile.hasComplete()) {
                        isDownload = false;
                        handler.sendEmptyMessage(1);
                    } else {
                        try {
                            downloadFile.setListener(new OnDownloadListener() {
                                @Override
                                public void onStart() {
                                    // The flag goes true only once the download actually starts,
                                    // which is when the overlay stops closing on tap.
                                    isDownload = true;
                                }

                                @Override
                                public void onPause() {
                                }

                                @Override
                                public void onFinish() {
                                    isDownload = false;
                                    handler.sendEmptyMessage(1);

                                }

                                @Override
                                public void onDownload(long localTempFileSize) {
                                    // A fresh Message is built for each progress callback. Its
                                    // boxed Long is read back in handler case 0.
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.obj = localTempFileSize;
                                    handler.sendMessage(msg);
                                }
                            });
                            downloadFile.download();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();
    }

    // This runs on the UI thread via code 1. downloadFile is always assigned before code 1 is
    // sent. The method restores the button with the jump label, hides the progress bar and starts
    // installing the local APK.
    protected void downloadFinish() {
        settingButtom.setVisibility(View.VISIBLE);
        settingButtom.setText(this.getResources().getString(R.string.button_jump));
        settingProgress.setVisibility(View.GONE);
        CommonFunctions.installApk(downloadFile.getLocalFile(), MainPage.this);
    }

    protected void closeTips() {
        // INVISIBLE rather than GONE keeps the overlay's layout space.
        tips.setVisibility(View.INVISIBLE);
    }

    protected void openTips() {
        tips.setVisibility(View.VISIBLE);
        // Showing the tips always pauses playback and the bounce.
        videoPause();
    }

    // 暂停播放
    private void videoPause() {
        // The spinner is hidden before pausing, so the pause icon is then shown.
        wait.setVisibility(View.INVISIBLE);
        pv.pause();
        if (wait.getVisibility() != View.VISIBLE) {
            pause.setVisibility(View.VISIBLE);
        }
        // The position is saved for videoPlay, which seeks to it after an onPause break.
        currentPosition = pv.getCurrentPosition();
        stopAni();
    }

    private void videoPlay() {
        playAni();
        // The seek happens only after a lifecycle break. A touch pause resumes from where the
        // player already is.
        if (hasBreak) {
            pv.seekTo(currentPosition);
            hasBreak = false;
        }
        pv.start();
        pause.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is deferred through uIHandler. The volume keys adjust the music stream and show the
        // system volume UI.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            uIHandler.sendEmptyMessage(0);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
        // True is returned for back and the volume keys, so the default handling does not also
        // run.
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP || super.onKeyDown(keyCode, event);
    }

    // Each call rebuilds the three sets. The rise starts at 0 and the fall at a 500 ms offset. The
    // same two Animation objects are shared by all three sets, and the true flag makes each set
    // share one interpolator.
    private void playAni() {

        answerJump = new AnimationSet(true);
        Animation animationRise = AnimationUtils.loadAnimation(this, R.anim.rise);
        animationRise.setStartOffset(0);
        Animation animationFall = AnimationUtils.loadAnimation(this, R.anim.fall);
        animationFall.setStartOffset(500);

        answerJump.addAnimation(animationRise);
        answerJump.addAnimation(animationFall);

        refuseJump = new AnimationSet(true);
        refuseJump.addAnimation(animationRise);
        refuseJump.addAnimation(animationFall);

        hangupJump = new AnimationSet(true);
        hangupJump.addAnimation(animationRise);
        hangupJump.addAnimation(animationFall);

        // Each start listener marks its own view as bouncing. Each end listener clears its own
        // view's animation, or hangs on to it in hangup's case, and starts the next view's set,
        // which keeps the cycle going until stopAni.
        answerJump.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                isAnswerJump = true;
                isHangupJump = false;
                isRefuseJump = false;
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                refuse.startAnimation(refuseJump);
                answer.clearAnimation();
            }
        });

        refuseJump.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation) {
                isRefuseJump = true;
                isHangupJump = false;
                isAnswerJump = false;

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                hangup.startAnimation(hangupJump);
                refuse.clearAnimation();
            }
        });

        System.out.println(System.currentTimeMillis());

        hangupJump.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation) {
                isHangupJump = true;
                isAnswerJump = false;
                isRefuseJump = false;
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                hangup.clearAnimation();
                answer.startAnimation(answerJump);
            }
        });

        // Starting answer's set begins the cycle. The end listeners take it from there.
        answer.startAnimation(answerJump);
    }

    private void stopAni() {

        // The sets are null until playAni first runs, hence the checks. Clearing each view removes
        // any set still attached.
        if (answerJump != null) answerJump.cancel();
        answer.clearAnimation();
        if (refuseJump != null) refuseJump.cancel();
        refuse.clearAnimation();
        if (hangupJump != null) hangupJump.cancel();
        hangup.clearAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cover tap checks run in order. With no data and offline, a toast is shown.
            // Offline with no local file, a toast is shown. With no data and online, data is
            // reloaded. In every other case the video plays, so offline playback works when the
            // local copy exists.
            case R.id.theme_pic:
                if (ThemeData.noData && !new NetConnectUtil().isMobileConnected(MainPage.this.getApplication())) {
                    Toast.makeText(MainPage.this.getApplication(), getResources().getString(R.string.no_connected_tips),
                            Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!new NetConnectUtil().isMobileConnected(MainPage.this.getApplication())) {
                    File localFile = new File(ThemeData.themeVideoInfos.getLocalUrl());
                    if (!localFile.exists()) {
                        Toast.makeText(MainPage.this.getApplication(), getResources().getString(R.string.no_connected_tips),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // 没数据且网络通的情况下，重新加载数据
                if (ThemeData.noData && new NetConnectUtil().isMobileConnected(MainPage.this.getApplication())) {
                    System.out.println("tester:ok");
                    ThemeApplication.loadData(handler);
                    break;
                }

                pause.setVisibility(View.INVISIBLE);
                video.setVisibility(View.VISIBLE);
                // The URI comes from CommonFunctions.getPlayUrl. The spinner stays up until
                // onPrepared hides it.
                pv.setVideoURI(Uri.parse(CommonFunctions.getPlayUrl(ThemeData.themeVideoInfos)));
                pv.start();
                wait.setVisibility(View.VISIBLE);
                break;
            case R.id.tips_buttom:
                // 记录当前主题 id，主程序不存在则下载 apk
                try {
                    // The current theme id is written to theme.data before either branch. A write
                    // failure is only printed and the click continues.
                    FileHelper.write(new File(ThemeApplication.getSaveFolder() + "theme.data"),
                            String.valueOf(ThemeData.themeVideoInfos.getId()), false, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // 检查主程序是否存在，存在则直接打开
                if (CommonFunctions.mainApkExists(this.getApplication(), ThemeApplication.mainApk)) {
                    CommonFunctions.openApk(this.getApplication(), ThemeApplication.mainApk);
                    return;
                }
                // Online, the button is swapped for the progress bar until downloadFinish restores
                // it.
                if (new NetConnectUtil().isMobileConnected(MainPage.this.getApplication())) {
                    settingButtom.setVisibility(View.GONE);
                    settingProgress.setVisibility(View.VISIBLE);
                    downloadApk();
                } else {
                    Toast.makeText(MainPage.this.getApplication(), getResources().getString(R.string.no_connected_tips),
                            Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }
    }

}
