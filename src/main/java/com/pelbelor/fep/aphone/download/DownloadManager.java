/*
 * Downloads a list of resource files for one task id, keeping at most three requests in flight,
 * and reports progress through a reused LoadStateEvent posted on EventBus and through a
 * DownloadTask record. getInstance keeps one manager per id. startDownload removes duplicates,
 * skips files already on disk and totals the sizes. fillDownloadSlots and downloadNext then move
 * files from pendingFiles into inFlightFiles and submit requests. TaskCallback moves each finished
 * file to its final path and starts the next request, or requeues a failed file until too many
 * fail in a row.
 */
package com.pelbelor.fep.aphone.download;

import android.content.Context;

import de.greenrobot.event.EventBus;

import com.android.a.a.g;
import com.android.a.a.v;
import com.android.a.n;
import com.android.a.p;
import com.android.a.q;
import com.android.a.w;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.LoadStateEvent.LoadState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import zhl.common.utils.HashUtils;
import zhl.common.utils.Logger;
import zhl.common.utils.DisplayUtils;

public class DownloadManager {
    /**
     * Appended to the final path to form the temp path that each request is given.
     */
    private static final String TEMP_SUFFIX = "_zhldl3344_temp";

    private static final int MAX_CONCURRENT = 3; //最大同时下载数目

    //文件是否存在的lazy缓存
    private static Set<String> cachedType1Files = Collections.synchronizedSet(new HashSet<String>());
    /**
     * These sets hold file names listed from the type 1 and type 2 folders. They are static, so
     * all managers share them, and releaseAll empties them.
     */
    private static Set<String> cachedType2Files = Collections.synchronizedSet(new HashSet<String>());
    /**
     * One manager per task id. It is created lazily and set back to null by releaseAll; finish
     * removes an entry, so the next getInstance for that id builds a new manager.
     */
    private static Map<Integer, DownloadManager> managers = null;

    private static p requestQueue;

    private int taskId; //本次下载任务标记
    private LoadStateEvent taskState;

    private n.b_2 networkPolicy = n.b_2.NORMAL;
    private Vector<ResourceFileEn> pendingFiles = new Vector<>();
    /**
     * Files are added by pollNext and removed when their request completes or fails;
     * fillDownloadSlots moves leftovers back to pendingFiles.
     */
    private Vector<ResourceFileEn> inFlightFiles = new Vector<>(); //正在下载的队列.小于等于 MAX_CONCURRENT
    private long totalSize = 0; // 文件总大小
    private long downloadedSize = 0; //当前已下载的文件
    private DownloadTask currentTask;
    private int percent = 0;

    private DownloadCallback callback; //下载回调
    /**
     * Reset by fillDownloadSlots and by any progress report with bytes received; the 21st
     * consecutive failure fails the whole batch.
     */
    private int failureCount = 0; //连续下载失败次数
    private boolean singleFile = false; // 单文件下载
    private boolean sizeUnknown = false; // 文件大小未知

    private DownloadManager() {
    }


    private DownloadManager(int id) {
        this.taskId = id;
    }

    /**
     * Both the map and requestQueue are created on first use, so this also works after releaseAll
     * has cleared them.
     */
    public static DownloadManager getInstance(int taskID) {
        if (managers == null){
            managers = new HashMap<>();
		}
        if (requestQueue == null) {
            requestQueue = v.a(OwnApplicationLike.getOauthApplicationContext());
		}
        DownloadManager m = null;
        if (managers.get (taskID) != null){
			m = managers.get (taskID);
		}else {
            m = new DownloadManager (taskID);
            managers.put (taskID,m);
		}
		return m;
	}

	/**
	 * 获取临时文件路径
	 */
	public static String getTempPath(int type, long id,String url) {
		// Example: a final path P becomes P + "_zhldl3344_temp".
		return getFinalPath(type,id,url) + TEMP_SUFFIX;
	}

	/**
	 * 获取最终保存路径
	 */
	public static String getFinalPath(int type, long id,String url) {
		String filePath = "";
        try {
            switch (type) {
                case 1:
                    // An id of 0 means the file has no own id, so a hash of the url is appended to
                    // the base folder to name it.
                    filePath = id == 0 ? AppConfig.getImagePath(0) + HashUtils.hash(url) : AppConfig.getImagePath(id);
                    break;
                case 2:
                    filePath = id == 0 ? AppConfig.getAudioPath(0) + HashUtils.hash(url) : AppConfig.getAudioPath(id);
                    break;
                case 3:
                    filePath = id == 0 ? AppConfig.getVideoPath(0) + HashUtils.hash(url) : AppConfig.getVideoPath(id);
                    break;
                case -10001://录音文件
                    filePath = id == 0 ? AppConfig.getPkRecordPath(0) + HashUtils.hash(url) : AppConfig.getPkRecordPath(id);
                    break;
                case -10002://修正文件
                    // Type -10002 ignores both id and url, so every such download shares one path.
                    filePath = AppConfig.getFixFilePath();
                    break;
                case 4://srt字幕文件
                    filePath = AppConfig.getSrtPath(0) + HashUtils.hash(url);
                    break;
                case 5://资源压缩文件
                    // ".zip" is appended after choosing between the id-based and the url-hash
                    // path.
                    filePath = (id == 0 ? AppConfig.getFilePath(0) + HashUtils.hash(url) : AppConfig.getFilePath(id)) + ".zip";
                    break;
                default:
                    filePath = AppConfig.getImagePath(id);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any exception yields an empty path instead of propagating.
            filePath = "";
        }
        return filePath;
	}

    /**
     * 获取文件名称
     */
    public static String getFileName(int type, long id,String url) {
        String fileName = "";
        try {
            switch (type) {
                case 1:
                    // isDownloaded compares this result with names listed from the type 1 and type
                    // 2 folders, so for those types it must equal the final file's name to count
                    // as a cache hit.
                    fileName = (id == 0 ? "0" + HashUtils.hash(url) : String.valueOf(id));
                    break;
                case 2:
                    fileName = (id == 0 ? "0" + HashUtils.hash(url) : String.valueOf(id));
                    break;
                case 3:
                    fileName = (id == 0 ? "0" + HashUtils.hash(url) : String.valueOf(id));
                    break;
                case -10001://录音文件
                    fileName = (id == 0 ? "0" + HashUtils.hash(url) : String.valueOf(id));
                    break;
                case 4://srt字幕文件
                    fileName = AppConfig.getSrtPath(0) + HashUtils.hash(url) ;
                    break;
                case 5://资源压缩文件
                    fileName = (id == 0 ? "0" + HashUtils.hash(url) : String.valueOf(id)) + ".zip";
                    break;
                default:
                    fileName = AppConfig.getImagePath(id);
            }
        }catch (Exception e){
            e.printStackTrace();
            fileName = "";
        }
        return fileName;
    }

	/**
	 * 暂停并释放所有下载任务
	 */
	public static void releaseAll() {
        if (managers != null){
            for (Integer id : managers.keySet()){
                try {
                    // Pausing cancels the manager's requests before its queue is cleared; one
                    // failing manager does not stop the loop over the others.
                    managers.get (id).pause();
                    if (managers.get (id).pendingFiles != null){
                        managers.get (id).pendingFiles.clear();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            managers.clear();
        }
        cachedType1Files.clear();
        cachedType2Files.clear();
        managers = null;
	}


    /**
     * 设置网络策略 默认走普通网络
     */
    public DownloadManager setNetworkPolicy(n.b_2 networkPolicy) {
        this.networkPolicy = networkPolicy;
        return this;
    }

    /**
     * Clears all per-run counters and both queues; enqueue calls it first so a new list never
     * mixes with an earlier run.
     */
    private void reset() {
        totalSize = 0;
        downloadedSize = 0;
        percent = 0;
        failureCount = 0;
        singleFile = false;
        sizeUnknown = false;
        pendingFiles.clear ();
        inFlightFiles.clear ();
    }

    /**
     * 加入下载队列
     */
    public void startDownload(List<ResourceFileEn> files,Context context) {
		// A list is refused while files are still pending, or while a previous run exists that did
		// not end in FAILURE. After SUCCESS this instance stays refused, but finish has removed it
		// from the map, so getInstance returns a fresh one.
		if (pendingFiles.size() != 0 ||
				(currentTask != null && currentTask.getState() != LoadStateEvent.LoadState.FAILURE))
			System.out.println("下载：已存在相同id的任务！");
		else{
            if (files != null) {
                System.out.println("传入文件下载数量="+ files.size());
            }
            if (files == null || files.size() == 0)
            {
                DisplayUtils.showToast(context, "资源列表为空，下载失败");
                return; 
            }
            enqueue(files);
        }
    }

    private synchronized void enqueue(List<ResourceFileEn> files) {
        long begintTime = System.currentTimeMillis();
        reset();
		// Duplicates are judged by ResourceFileEn's equals and hashCode; the linked set keeps the
		// first occurrence in the original order.
		Set<ResourceFileEn> removeRepeatingSet = new LinkedHashSet<> (files);//去除重复元素 // 保持原列表顺序

		pendingFiles.addAll (removeRepeatingSet);
		if (pendingFiles.size() == 1){
            singleFile = true;
        }

		List<ResourceFileEn> existList = new ArrayList<>();
        for (ResourceFileEn file : pendingFiles) {
            if (file.size <= 0) {
                // Each file of unknown size counts as one unit in the totals, so progress can
                // still advance per completed file.
                file.size = 1; // 大小未知
                sizeUnknown = true;
            }
            // 查看本地是否存在
			if (isDownloaded(file))
			{
                // Files already present count as downloaded from the start. Example: sizes 100,
                // 200 and 300 with the 200 file present give downloadedSize 200 and totalSize 600.
                downloadedSize += file.size;
				existList.add(file);
			}
            totalSize += file.size;
        }
		// Removal happens after the loop, since removing from the Vector while iterating over it
		// would break the iteration.
		pendingFiles.removeAll(existList);
		System.out.println( "本次需要下载的文件数 = " + pendingFiles.size());

        System.out.println( "计算该下载列表的时间== " + (System.currentTimeMillis() - begintTime));

        if (totalSize > 0) {
            // Continuing the example, 200 * 100 / 600 gives an initial percent of 33.
            percent = (int) (downloadedSize * 100f / totalSize);
        }

        //开始下载
        taskState = new LoadStateEvent(LoadState.LOADING);
        // The constructor registers this record under taskId, replacing any record from an earlier
        // run.
        currentTask = new DownloadTask(taskId, percent);

        if (pendingFiles.size() != 0)
        {
            // 开启MAX_CONCURRENT个任务同时下载
        	fillDownloadSlots ();
		}else{
             // When every file is already on disk, no request is made and the run ends at once as
             // SUCCESS.
             finish();
		}

    }


    /**
     * 开启MAX_CONCURRENT个任务同时下载
     */
    private void fillDownloadSlots() {
        failureCount = 0;
        if(inFlightFiles.size() != 0) {
            Logger.debug("add", inFlightFiles.size() + "");
            // Files interrupted by pause or left by a failure are appended after the pending ones,
            // so resume and retry restart them.
            pendingFiles.addAll(inFlightFiles);
            inFlightFiles.clear();
        }
        if(pendingFiles.size() > 0 ) {
            updateState(LoadState.LOADING);
            // Each call takes one pending file, so fewer than three pending files simply leave
            // some calls doing nothing.
            for (int i = 0; i < MAX_CONCURRENT; i++) {
                downloadNext();
            }
        }else {
            finish();
        }
    }

    private void downloadNext() {
        ResourceFileEn next = pollNext();
        if (next != null) {
            Logger.debug("downloadNext","downloadNext");
            // One TaskCallback is passed in both listener positions, so that single object handles
            // every outcome for this file.
            TaskCallback callback = new TaskCallback(next);
            g request = new g(next.url, getTempPath(next.type, next.id,next.url), callback, callback);
            request.a(networkPolicy);
            // cancelRequests compares each request's b() with taskId, and this is the Integer
            // value attached here.
            request.a(Integer.valueOf(taskId));
            if (next.size > 0){
           		request.a(callback);
           	}
            requestQueue.a(request);
        }
    }

    private ResourceFileEn pollNext() {
        ResourceFileEn result = null;
        if (pendingFiles.size() > 0) {
            // Files are taken from the head of the list; failed files go to the tail, so they are
            // retried after the others.
            result = pendingFiles.remove(0);
            inFlightFiles.add(result);
        }
        return result;
    }

    public void resume() {
        fillDownloadSlots();
    }

    /**
     * 暂停下载
     */
    public void pause() {
        if (currentTask != null) {
            currentTask.setState(LoadState.PAUSE);
            cancelRequests();
            updateState(LoadState.PAUSE);
        }
    }

    private void cancelRequests() {
        requestQueue.a(new p.a_2() {
            @Override
            public boolean a(n<?> rawRequest) {
                // taskId autoboxes to Integer, so equals is true only when b() returns an Integer
                // of the same value.
                return rawRequest.b().equals(taskId);
            }
        });
    }

    /**
     * 重试下载
     */
    public void retry() {
        fillDownloadSlots();
    }

    /**
     * 下载完成
     */
    private void finish() {
        Logger.debug("downLoadFinish","downLoadFinish");
		percent = 100;
		if (pendingFiles != null) {
			pendingFiles.clear();
		}
        if (managers != null){
            // Removing the entry makes the next getInstance for this id create a new manager,
            // which can accept a new list.
            managers.remove (taskId);
        }
		updateState(LoadState.SUCCESS);
        if(callback != null) {
            // The listener runs after the SUCCESS event has been posted.
            callback.onFinished();
        }
    }

    /**
     * 下载失败
     */
    private void fail() {
        // Unlike finish, this leaves the manager in the map with its pending files, so retry can
        // resume the same run.
        updateState(LoadState.FAILURE);
        if(callback != null) {
            callback.onFailed();
        }
    }
    private boolean isDownloaded(ResourceFileEn file) {
        // The folder scan runs whenever either set is empty, so an empty folder leads to a new
        // scan on each call.
        if(cachedType1Files.size() == 0 || cachedType2Files.size() == 0) {
            /* 生成缓存 */
            String type1Path = new File(getTempPath(1, 1, "")).getParent();
            String type2Path = new File(getTempPath(2, 2, "")).getParent();

            File type1Folder = new File(type1Path);
            File type2Folder = new File(type2Path);
            if (type1Folder.isDirectory() && !type1Folder.exists()){//创建目录
                type1Folder.mkdirs();
            }
            if(type2Folder.isDirectory() && !type2Folder.exists()){//创建目录
                type2Folder.mkdirs();
            }
            File[] type1Files = type1Folder.listFiles();
            File[] type2Files = type2Folder.listFiles();
            cacheExistingFiles(type1Files == null ? new File[0] : type1Files, type2Files == null ? new File[0] : type2Files);
        }
        boolean isDown = false ;
        if(file.type == 1) {
            isDown = cachedType1Files.contains(getFileName(file.type, file.id,file.url));
        }else if(file.type == 2) {
            isDown = cachedType2Files.contains(getFileName(file.type, file.id,file.url));
        }else{
            try {
                // Types other than 1 and 2 are checked directly on disk every time.
                isDown = new File(getFinalPath(file.type, file.id,file.url)).exists();
            }catch (Exception e){
                e.printStackTrace();
                isDown = false;
            }
		}

		return isDown;
	}

    private void cacheExistingFiles(File[] type1Files, File[] type2Files) {
        for (File file : type1Files) {
            String name = file.getName();
            cachedType1Files.add(name);
        }

        for (File file : type2Files) {
            String name = file.getName();
            cachedType2Files.add(name);
        }
    }

	/** 保存到数据缓存 */
    private void markDownloaded(int type, long id, String url) {
        switch (type) {
            case 1:
                // Keeps the cache current, so later isDownloaded calls see this file without
                // rescanning the folder.
                cachedType1Files.add(getFileName(type, id,url));
                break;
            case 2:
                cachedType2Files.add(getFileName(type, id,url));
                break;
            default:
                break;
        }
    }

    /**
     * Needs currentTask and taskState, which enqueue creates. The same taskState object is changed
     * and posted each time, so subscribers always receive one shared instance.
     */
    private void updateState(LoadState state) {
        currentTask.setState(state);
        currentTask.setPercent(percent);
        currentTask.setProgressBytes(downloadedSize, totalSize);

        taskState.state = state;
        EventBus.getDefault().post(taskState);
    }


    /**
     * 下载结束后移除对应的下载记录
     */
    public DownloadManager enableAutoRelease() {
        // Replaces any listener set earlier, and setListener called later replaces this one.
        // Either outcome drops the DownloadTask record for this id.
        setListener(new DownloadCallback() {
            @Override
            public void onFinished() {
                if (DownloadTask.find (taskId) != null){
                    DownloadTask.remove(taskId);
                }
            }

            @Override
            public void onFailed() {
                if (DownloadTask.find(taskId) != null) {
                    DownloadTask.remove(taskId);
                }
            }
        });
        return this;
    }

    public DownloadCallback getListener() {
        return callback;
    }

    public void setListener(DownloadCallback listener) {
        this.callback = listener;
    }



    /**
     * 下载回调
     */
    private class TaskCallback implements q.b_2<File>, q.a_2, q.c_2 {

        private ResourceFileEn task;

        public TaskCallback(ResourceFileEn task) {
            this.task = task;
        }

        /**
         * The lock on TaskCallback.class is shared by the handlers of every manager, since
         * downloadedSize may be updated from several completions.
         */
        private synchronized void addProgress(long delta) {
            synchronized (TaskCallback.class) {
                downloadedSize += delta;
            }
        }

        @Override
        public void a(boolean downloadComplete, long fileSize, long bytesDownloaded) {
            if (bytesDownloaded > 0) {//已连接上
                // Any received bytes show the connection works, so the run of consecutive failures
                // starts over.
                failureCount = 0;
            }


            if (sizeUnknown) {//大小未知
                // 也显示进度
                if (singleFile) {
                    // With one file of unknown size, the reported fileSize replaces the
                    // placeholder total of 1. With several files of unknown size, percent changes
                    // only as files complete.
                    if (fileSize > 0)
                        totalSize = fileSize;
                    else
                        return;
                } else {
                    return;
                }
            }
            // Adds this file's partial bytes to the finished total. Example: 200 done plus 150
            // received, out of 600, gives 58; percent only ever increases.
            int newPercent = (int) ((downloadedSize + bytesDownloaded) * 100f / totalSize);
            if (newPercent > percent) {
                percent = newPercent;
                updateState(LoadState.LOADING);
            }
        }

        @Override
        public void a(File response) {
            File dest = new File(getFinalPath(task.type, task.id,task.url));
            // Renames the received file to its final path before the file is marked as downloaded
            // in the cache.
            response.renameTo(dest);
            inFlightFiles.remove(task);
            markDownloaded(task.type, task.id, task.url);
            if (singleFile) {
                // A single file ends the run at once, without adding its size to the progress.
                finish();
                return;
            }
            addProgress(task.size);
            int newPercent = (int) (downloadedSize * 100f / totalSize);
            // The cap at 100 matters because sizes were guessed as 1 for unknown files while the
            // real bytes may differ.
            if (newPercent > percent && newPercent <= 100) {
                percent = newPercent;
                updateState(LoadState.LOADING);
            }
            // The run finishes only when the byte total is reached and no other request is still
            // in flight; otherwise the next file starts while the state is LOADING.
            if ((downloadedSize >= totalSize) && inFlightFiles.size() == 0) {
                finish();
            } else {
                if (currentTask.getState().equals(LoadState.LOADING)) {
                    downloadNext();
				}
            }
            Logger.info("downloadSuccess", "downloadSuccess resourceFileEn.id=" + task.id+"  progress="+newPercent);
        }

        @Override
        public void a(w error) {
            //失败后删除临时文件
            String tempPath = DownloadManager.getTempPath(task.type, task.id,task.url);
            File file = new File(tempPath);
            // Removes a partial temp file so a later attempt does not find stale data there.
            if(file.isFile() && file.exists()){
                file.delete();
            }


            if (singleFile) {//单项下载失败 直接置失败
                // A failed single file cancels everything for this id and fails the run without
                // retrying.
                cancelRequests();
                Logger.debug("downloadError", error.getMessage() + "");
                DownloadManager.this.fail();
                error.printStackTrace();
                return;
            }
            // 下载失败的扔到最后
            inFlightFiles.remove(task);
            pendingFiles.remove(task);
            // Appending with add(size, task) moves the failed file to the tail of the list, so
            // other files are tried first.
            pendingFiles.add(pendingFiles.size(), task);

            failureCount++;

            // Only more than 20 failures with no received bytes in between stop the run.
            if (failureCount > 20) {
				cancelRequests();
				fail();
			}
            else{
                if (currentTask.getState().equals(LoadState.LOADING)) {
                    downloadNext();
				}
            }
            Logger.debug("downloadFailure", "downloadFailure resourceFileEn.id=" + task.id+"  failureCount="+failureCount);
            error.printStackTrace();
        }
    }
}
