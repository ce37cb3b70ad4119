/*
 * Runs a dubbing pipeline on background threads. A setup thread decodes a background track to PCM
 * and keeps a working copy, then starts a decode thread that takes each downloaded recording,
 * decodes it and mixes it into that copy at the recording's time offset. addTask downloads a
 * recording, and the download callback queues it and wakes the decode thread. startMixing starts a
 * thread that waits until the queue is empty, then encodes, converts and merges the working copy
 * in an AsyncTask and reports through DubbingCallback; the threads share taskList, taskPending and
 * running, and wait and notify on the thread objects.
 */
package com.pelbelor.fep.aphone.service;

import android.app.Service;
import android.os.AsyncTask;
import android.os.Binder;
import android.widget.Toast;

import com.android.a.a.g;
import com.android.a.a.v;
import com.android.a.n;
import com.android.a.p;
import com.android.a.q;
import com.android.a.w;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.dubbing.DubTaskEntity;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.c.AudioConverter;
import com.pelbelor.fep.aphone.util.c.AudioMixer;
import com.pelbelor.fep.aphone.util.c.Mp3Encoder;
import com.pelbelor.fep.aphone.util.c.ResultHandler;
import com.pelbelor.fep.aphone.util.c.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import zhl.common.utils.Logger;

public class DubbingBinder extends Binder {
    private Service service;
    /**
     * Decoded background PCM; mixRecording reads it as the untouched background for every mix.
     */
    private String recordingPcmPath;
    /**
     * Working PCM that every mix writes into, so recordings accumulate across tasks; MixTask reads
     * it as its input.
     */
    private String finalPcmPath;
    /**
     * True from addTask until a download callback runs, so the decode thread does not pick up work
     * while a download is outstanding.
     */
    private boolean taskPending = false;
    private boolean running = true;
    private String aacPath;
    private p requestQueue;
    /**
     * Started only from the setup thread's finally block; its own monitor is what it waits on and
     * what the download callbacks notify.
     */
    private Thread decodeThread;
    private Thread mixThread;
    private DubTaskEntity currentTask;
    /**
     * A Vector, so each add, remove and size call from callbacks and worker threads is
     * synchronized; the head entry is the task being processed.
     */
    private List<DubTaskEntity> taskList;

    public DubbingBinder(Service service) {
        this.service = service;
        taskList = new Vector<DubTaskEntity>();
    }

    public void startDubbing(final String path, int bookId) {
        File originFile = new File(path);
        // With dubbing directory D and path "/x/song.mp3", the three paths become
        // D+"song.mp3ing.pcm", D+"song.mp3.pcm" and D+"song.mp3.aac".
        String filePrefix = AppConfig.getDubbingPath(bookId) + originFile.getName();
        this.recordingPcmPath = filePrefix + "ing.pcm";
        this.finalPcmPath = filePrefix + ".pcm";
        this.aacPath = filePrefix + ".aac";
        final Thread setupThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Existing files are reused, so a second start for the same book and source
                    // skips decoding and keeps earlier mixes in the working copy.
                    File beforeDecodeFile = new File(recordingPcmPath);
                    if (!beforeDecodeFile.exists()) {
                        AudioConverter.create(path).decodeTo(recordingPcmPath);
                    }
                    com.pelbelor.fep.aphone.util.Logger.errorTag("背景音转码完成:resourceDecodePath--" + recordingPcmPath);
                    File resultFile = new File(finalPcmPath);
                    if (!resultFile.exists()) {
                        FileUtils.copyFile(recordingPcmPath, finalPcmPath, true);
                    }
                    com.pelbelor.fep.aphone.util.Logger.errorTag("背景音复制完成:resultDecodeResultFileName--" + finalPcmPath);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // 背景音出错时录音照常处理，合成时回调失败
                    decodeThread.start();
                }
            }
        };
        // Reads taskList.get(0) without removing it; decodeRecording or mixRecording removes it,
        // so a task leaves the queue only after it has been handled.
        decodeThread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (running) {
                    try {
                        // The inner loop re-checks after every wakeup, because a failed download
                        // also notifies without adding anything.
                        if ((taskList.size() == 0) || taskPending) {
                            synchronized (decodeThread) {
                                while ((taskList.size() == 0) || taskPending) {
                                    wait();
                                }
                            }
                        }
                        com.pelbelor.fep.aphone.util.Logger.errorTag("一个新的任务mTaskList.size()" + taskList.size());
                        currentTask = taskList.get(0);
                        //解码录音音频，然后合成音频
                        decodeRecording(currentTask);
                    } catch (InterruptedException e) {
                        // An interrupt from stopAll lands here, and the loop then ends because
                        // running is already false.
                        e.printStackTrace();
                    }
                }
                com.pelbelor.fep.aphone.util.Logger.errorTag("成功退出downLoadMp3死循环" + taskList.size() + "");
            }
        };
        setupThread.start();
    }

    /**
     * 下载录音
     */
    private void downloadAudio(DubTaskEntity task) {
        // Created on the first download and reused afterwards; stopAll only touches it if it
        // exists.
        if (requestQueue == null) {
            requestQueue = v.a(OwnApplicationLike
                    .getOauthApplicationContext());
        }
        DownloadListener downloadListener = new DownloadListener(task);
        // The same listener object is passed for both listener parameters, and the target file is
        // task.getResourceFileName(), the file decodeRecording later reads.
        g mp3Request = new g(task.last_audio_url, task.getResourceFileName(), downloadListener,
                downloadListener);
        requestQueue.a(mp3Request);
    }

    /**
     * 解码录音
     */
    private void decodeRecording(DubTaskEntity task) {
        // Runs on decodeThread and continues straight into mixRecording, so one task is fully
        // mixed before the next is taken.
        try {
            AudioConverter.create(task.getResourceFileName()).decodeTo(task.getResultDecodeFileName());
            com.pelbelor.fep.aphone.util.Logger.errorTag("录音解码完成:--" + task.getResultDecodeFileName());
            //删除下载的录音文件
            File file = new File(task.getResourceFileName());
            // The downloaded file is no longer needed once its decoded PCM exists.
            if (file.exists()) {
                file.delete();
            }
            //合成音频
            mixRecording(task);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed decode still dequeues the task and wakes mixThread; otherwise the queue
            // would never empty and mixing would never start.
            this.taskList.remove(task);
            if (mixThread != null) {
                synchronized (mixThread) {
                    mixThread.notify();
                }
            }
        }
    }

    /**
     * 合成录音
     */
    private void mixRecording(DubTaskEntity task) {
        // Mixes the decoded recording over the untouched background into finalPcmPath, using the
        // task's start and total times as parsed by TimeUtils.
        AudioMixer audioMixer = AudioMixer.getInstance();
        File resultDecode = new File(task.getResultDecodeFileName());
        File backFile = new File(recordingPcmPath);
        audioMixer.mix(resultDecode, backFile, new File(finalPcmPath),
                TimeUtils.parse(task.getTime()), TimeUtils.parse(task.getTotalTime()));//合并音乐
        com.pelbelor.fep.aphone.util.Logger.errorTag("录音合音完成:--" + task.getResourceFileName());
        //删掉一个文件
        resultDecode.delete();
        //下一个任务
        this.taskList.remove(task);
        // mixThread is null until startMixing runs; waking it makes it re-check whether the queue
        // is empty.
        if (mixThread != null) {
            synchronized (mixThread) {
                mixThread.notify();
            }
        }
        com.pelbelor.fep.aphone.util.Logger.errorTag("移除一个任务完成:--还剩 m" + taskList.size());
    }

    /**
     * Only starts the download; the task joins taskList in the success callback.
     */
    public void addTask(DubTaskEntity task) {
        taskPending = true;
        downloadAudio(task);
    }

    /**
     * 退出的时候，停止后台所有工作
     */
    public void stopAll() {
        // Clearing the flag first means that interrupted threads leave their loops instead of
        // waiting again.
        this.running = false;
        if (requestQueue != null) {
            // The object passed in returns true for every request it is given.
            requestQueue.a(new p.a_2() {
                @Override
                public boolean a(n<?> request) {
                    return true;
                }
            });
        }
        if (decodeThread != null) decodeThread.interrupt();
        if (mixThread != null) mixThread.interrupt();
        // finalPcmPath stays on disk, so a later start for the same files reuses the mixed copy.
        FileUtils.deleteFiles(recordingPcmPath, aacPath);
        Logger.log("aac pcm 删除");
    }

    //混音完成后的回调
    public interface DubbingCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * The thread waits while any task is queued and is woken after each finished or failed task;
     * once the queue is empty it starts one MixTask and breaks, so mixing runs at most once per
     * call.
     */
    public void startMixing(final String sourcePath, final String targetPath, final String mp3Path, final DubbingCallback callback) {
        mixThread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (running) {
                    if (taskList.size() != 0) {
                        try {
                            synchronized (mixThread) {
                                if (taskList.size() != 0) {
                                    wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (taskList.size() == 0) {
                        MixTask convertTask = new MixTask(sourcePath, targetPath, mp3Path, callback);
                        convertTask.execute();
                        com.pelbelor.fep.aphone.util.Logger.errorTag("成功退出dubbingStart死循环" + taskList.size() + "");
                        break;
                    }
                }
            }
        };
        mixThread.start();
    }

    // 转码
    class MixTask extends AsyncTask<Void, Integer, Boolean> {
        private String sourceName;
        private String targetName;
        /**
         * Receives the file converted from aacPath, which is then merged with the source;
         * startMixing passes mp3Path here.
         */
        private String intermediatePath;// 转码的中间文件
        private DubbingCallback callback;

        public MixTask(String sourceName, String targetName, String intermediatePath, DubbingCallback callback) {
            this.sourceName = sourceName;
            this.targetName = targetName;
            this.callback = callback;
            this.intermediatePath = intermediatePath;
        }

        /**
         * Each step feeds the next: finalPcmPath to aacPath, aacPath to intermediatePath, then
         * intermediatePath merged with sourceName into targetName; an IOException at any step
         * leaves the result false.
         */
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            try {
                ResultHandler.create(finalPcmPath).handle(aacPath);
                Logger.log("pcm->aac 转换成功");

                Mp3Encoder.convert(aacPath, intermediatePath);
                Logger.log("aac->mpa 转换成功");
                success = Mp3Encoder.merge(intermediatePath, sourceName, targetName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }

    private class DownloadListener implements q.a_2, q.b_2<File>,
            q.c_2 {
        private DubTaskEntity task;

        public DownloadListener(DubTaskEntity task) {
            this.task = task;
        }

        @Override
        public void a(boolean downloadComplete, long fileSize, long bytesDownloaded) {

        }

        /**
         * The failed task is never queued; clearing taskPending and notifying lets the decode
         * thread go on with whatever is already queued.
         */
        @Override
        public void a(w error) {
            Toast.makeText(service, "请求错误请重新配音", Toast.LENGTH_SHORT).show();
            taskPending = false;
            synchronized (decodeThread) {
                decodeThread.notify();
            }
        }

        @Override
        public void a(File file) {
            com.pelbelor.fep.aphone.util.Logger.errorTag("录音下载完成:--");
            // A queued duplicate that is not being processed is dropped, so the task appears once,
            // at the end; if it equals currentTask, that entry stays and a second one is appended.
            if (taskList.contains(task)) {
                if (!(task.equals(currentTask))) {
                    taskList.remove(task);
                    com.pelbelor.fep.aphone.util.Logger.errorTag("addTask 移除一个任务:--" + taskList.size());
                }
            }
            taskList.add(task);
            com.pelbelor.fep.aphone.util.Logger.errorTag("addTask 添加完成:--" + task.getResourceFileName());
            // Clearing the flag before notify lets the decode thread's wait loop exit.
            taskPending = false;
            synchronized (decodeThread) {
                decodeThread.notify();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Only changes the flag; a thread blocked in wait stays blocked until it is notified or
     * interrupted.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }
}
