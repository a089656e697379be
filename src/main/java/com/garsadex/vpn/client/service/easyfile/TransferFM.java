/*
 * Keeps one queue of transfer tasks, guarded by this object's lock, and runs it on a single worker
 * thread that startWorker starts on demand and that ends when nextTask finds nothing waiting. A
 * task's status drives everything: 0 waits, 1 runs, 2 is paused, 3 is done, 4 failed or was
 * cancelled. Pausing or cancelling only changes that status or drops the task from the queue; the
 * download and upload loops see this through isRunning between reads and pieces, and finish then
 * leaves the task as it is. Most status changes go through setStatus, which saves the task to
 * SettingsStore and notifies the screens.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Uploads and downloads between the phone and the gateway's file service, one task at a time on
 * its own thread. Tasks are kept in SettingsStore under their source path. Downloads read
 * download.csp?storage=&path=&offset= from the offset on; uploads send pieces to
 * upload.csp?storage=&path=&offset=&overwrite=, so a paused task goes on where it stopped. Each
 * change of a task's status is broadcast as "com.garsadex.efs.transfer" (transfer_type,
 * transfer_statue, file_path, file_dst_path, file_name); the handler gets what 1 with the task
 * when its status changed and what 2 as it progresses. The listener hears 9 (download) or 10
 * (upload) when a task ends.
 */
public class TransferFM
{
	public static final String ACTION_TRANSFER = "com.garsadex.efs.transfer";
	/**
	 * Each upload request carries at most this many bytes (262144).
	 */
	private static final int PIECE_SIZE = 256 * 1024;
	/**
	 * Milliseconds between two saves and progress messages of a running task.
	 */
	private static final long PROGRESS_INTERVAL = 300;
	static final int ERROR_LOCAL_MISSING = 101;
	static final int ERROR_LOCAL_WRITE = 104;

	private static TransferFM instance = null;
	private Context context = null;
	private DelegateListener listener = null;
	private Handler handler = null;
	/** Tasks not finished yet, in the order they run. */
	private final ArrayList<ESFile> tasks = new ArrayList<ESFile>();
	/** Tasks paused by pauseAllTask. */
	private final ArrayList<ESFile> lastPaused = new ArrayList<ESFile>();
	/**
	 * Null while no worker thread runs; set and cleared under the lock.
	 */
	private Thread worker = null;

	public static synchronized TransferFM getInstance()
	{
		if (instance == null)
		{
			instance = new TransferFM();
		}
		return instance;
	}

	/**
	 * Takes the application context; the first time, the unfinished tasks of the store are taken
	 * up paused, for resumeLastAllTask.
	 */
	public synchronized TransferFM initContext(Context context)
	{
		// Only the first call loads the store, so later calls just replace the context.
		if (this.context == null)
		{
			ArrayList stored = SettingsStore.getInstance().getTransferFiles();
			for (int i = 0; stored != null && i < stored.size(); i++)
			{
				ESFile task = (ESFile) stored.get(i);
				// Done tasks (3) and failed or cancelled ones (4) are dropped; waiting or running
				// ones become paused and go into lastPaused, while ones already paused stay out of
				// it and need resumeTask.
				if (task.getEsTransferTask().getStatus() < 3)
				{
					if (task.getEsTransferTask().getStatus() < 2)
					{
						task.getEsTransferTask().setStatus(2);
						lastPaused.add(task);
					}
					tasks.add(task);
					save(task);
				}
			}
		}
		this.context = context.getApplicationContext();
		return this;
	}

	public void setListener(DelegateListener listener)
	{
		this.listener = listener;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Stores a copy of the task, so the screens' changes to what they read do not reach it.
	 */
	private static void save(ESFile task)
	{
		SettingsStore.getInstance().put(task.getPath(), task.clone());
	}

	/**
	 * The task of file (matched by path, and by destination when file names one).
	 */
	private ESFile findLive(ESFile file)
	{
		String dst = file.getEsTransferTask().getDstAbsolutePath();
		for (int i = 0; i < tasks.size(); i++)
		{
			ESFile task = tasks.get(i);
			// An empty or null destination matches any, giving the first task in queue order with
			// that source path.
			if (task.getPath().equals(file.getPath()) && (dst == null || dst.equals("")
					|| dst.equals(task.getEsTransferTask().getDstAbsolutePath())))
			{
				return task;
			}
		}
		return null;
	}

	private synchronized boolean addTask(ESFile file, String dst, int taskType, boolean first)
	{
		ESFile existing = findLive(file);
		// A task of the same file that has not failed or been cancelled blocks a new one; a failed
		// one is replaced.
		if (existing != null && existing.getEsTransferTask().getStatus() != 4)
		{
			return false;
		}
		// When there is no existing task, removing null leaves the list as it is.
		tasks.remove(existing);
		ESFile task = file.clone();
		// For uploads the user data holds the overwrite flag read by upload; downloads keep none.
		task.setUserData(taskType == 1 ? file.getUserData() : null);
		EsTransferTask state = task.getEsTransferTask();
		state.setDstAbsolutePath(dst);
		state.setTaskType(taskType);
		state.setStatus(0);
		// A new task starts from offset 0 even when an earlier one of the same file got further.
		state.setCompltedSize(0);
		state.setErrorNo(0);
		// first puts the task at the head, so nextTask picks it before the others waiting.
		if (first)
		{
			tasks.add(0, task);
		} else
		{
			tasks.add(task);
		}
		save(task);
		notifyChange(task);
		startWorker();
		return true;
	}

	/**
	 * Uploads the plain files of the list into dstDir; gives the number that could not be
	 * queued.
	 */
	public int uploadFile(ArrayList files, String dstDir, int mode, boolean overwrite,
			Object userData)
	{
		int failures = 0;
		for (int i = 0; i < files.size(); i++)
		{
			// Any nonzero result counts, whether the file was refused or already queued.
			if (uploadFile((ESFile) files.get(i), dstDir, mode, overwrite, userData) != 0)
			{
				failures++;
			}
		}
		return failures;
	}

	/**
	 * Gives 0 when the upload was queued.
	 */
	public int uploadFile(ESFile file, String dstDir, int mode, boolean overwrite, Object userData)
	{
		File local = new File(ESCommon.getInstance().getUserLocalHomeDir() + file.getPath());
		// Directories, missing local files and destinations outside the cloud root are all refused
		// with ERROR_LOCAL_MISSING; 3 means addTask found a live task of the file.
		if (file.isDirectory() || !local.isFile() || dstDir == null
				|| !dstDir.startsWith(ESCommon.CLOUD_ROOT))
		{
			return ERROR_LOCAL_MISSING;
		}
		ESFile upload = file.clone();
		upload.setSize(local.length());
		// The caller's userData is replaced by the overwrite flag, which upload sends with each
		// piece.
		upload.setUserData(Boolean.valueOf(overwrite));
		// The destination is the full remote path: dstDir "/x" and name "a.txt" give "/x/a.txt";
		// mode 2 queues it first.
		return addTask(upload, dstDir + "/" + file.getName(), 1, mode == 2) ? 0 : 3;
	}

	/**
	 * Downloads the files into the local folder; mode 2 puts them first in the queue.
	 */
	public void downloadFile(ArrayList files, int mode, boolean overwrite, Object userData)
	{
		for (int i = 0; i < files.size(); i++)
		{
			downloadFile((ESFile) files.get(i), mode, overwrite, userData);
		}
	}

	public void downloadFile(ESFile file, int mode, boolean overwrite, Object userData)
	{
		// Directories are skipped without notice.
		if (file.isDirectory())
		{
			return;
		}
		// The destination is an absolute local path under the local root, which download uses as
		// it is.
		String dst = ESCommon.getInstance().getUserLocalHomeDir() + ESCommon.LOCAL_ROOT + "/"
				+ file.getName();
		// Whether addTask queued the task is not reported.
		addTask(file, dst, 0, mode == 2);
	}

	public synchronized void pauseTask(ESFile file, Object userData)
	{
		ESFile task = findLive(file);
		// Only waiting or running tasks can be paused; a running one stops at its loop's next
		// isRunning check.
		if (task != null && task.getEsTransferTask().getStatus() <= 1)
		{
			setStatus(task, 2);
		}
	}

	public synchronized void resumeTask(ESFile file, Object userData)
	{
		ESFile task = findLive(file);
		// Status 2 or 4: failed tasks can be resumed too, since done ones have left the queue; the
		// completed size is kept, so the transfer goes on from there.
		if (task != null && task.getEsTransferTask().getStatus() >= 2)
		{
			setStatus(task, 0);
			startWorker();
		}
	}

	/**
	 * Drops the task; with deleteFile a partly downloaded file is removed too.
	 */
	public synchronized void cancelTask(ESFile file, boolean deleteFile, Object userData)
	{
		ESFile task = findLive(file);
		if (task == null)
		{
			return;
		}
		// Removing the task before setting status 4 makes isRunning false for the worker, and
		// finish then leaves the task alone.
		tasks.remove(task);
		lastPaused.remove(task);
		SettingsStore.getInstance().put(task.getPath(), null);
		// Only downloads leave a local file to delete.
		if (deleteFile && task.getEsTransferTask().getTaskType() == 0)
		{
			new File(task.getEsTransferTask().getDstAbsolutePath()).delete();
		}
		task.getEsTransferTask().setStatus(4);
		// Only what 3 with no task goes to the handler; no broadcast is sent.
		sendMessage(3, null);
	}

	public synchronized void pauseAllTask()
	{
		for (int i = 0; i < tasks.size(); i++)
		{
			ESFile task = tasks.get(i);
			// Each task paused here is remembered for resumeLastAllTask.
			if (task.getEsTransferTask().getStatus() <= 1)
			{
				setStatus(task, 2);
				lastPaused.add(task);
			}
		}
	}

	/**
	 * Resumes what pauseAllTask paused.
	 */
	public synchronized void resumeLastAllTask()
	{
		for (int i = 0; i < lastPaused.size(); i++)
		{
			ESFile task = lastPaused.get(i);
			// Tasks cancelled, resumed or failed since the pause are skipped.
			if (tasks.contains(task) && task.getEsTransferTask().getStatus() == 2)
			{
				setStatus(task, 0);
			}
		}
		lastPaused.clear();
		startWorker();
	}

	/**
	 * The running task of a task type (0 download, 1 upload), or null.
	 */
	public synchronized ESFile getTransferingTaskFromType(int taskType)
	{
		for (int i = 0; i < tasks.size(); i++)
		{
			ESFile task = tasks.get(i);
			if (task.getEsTransferTask().getStatus() == 1
					&& task.getEsTransferTask().getTaskType() == taskType)
			{
				return task.clone();
			}
		}
		return null;
	}

	private void setStatus(ESFile task, int status)
	{
		task.getEsTransferTask().setStatus(status);
		save(task);
		notifyChange(task);
	}

	private void sendMessage(int what, ESFile task)
	{
		// The handler is read once, since setHandler may change it from another thread between the
		// check and the use.
		Handler target = handler;
		if (target != null)
		{
			target.obtainMessage(what, task == null ? null : task.clone()).sendToTarget();
		}
	}

	/**
	 * Tells the screens that the task's status changed.
	 */
	private void notifyChange(ESFile task)
	{
		EsTransferTask state = task.getEsTransferTask();
		sendMessage(1, task);
		// Before initContext the application's context is used.
		Context context = this.context != null ? this.context : SFApplication.getAppContext();
		Intent intent = new Intent(ACTION_TRANSFER);
		// setPackage limits the broadcast to this app's own package.
		intent.setPackage(context.getPackageName());
		intent.putExtra("transfer_type", state.getTaskType());
		intent.putExtra("transfer_statue", state.getStatus());
		intent.putExtra("file_path", task.getPath());
		intent.putExtra("file_dst_path", state.getDstAbsolutePath());
		intent.putExtra("file_name", task.getName());
		context.sendBroadcast(intent);
	}

	private synchronized void startWorker()
	{
		// At most one worker runs; nextTask clears worker under the same lock, so a task added
		// after that starts a new thread.
		if (worker == null)
		{
			worker = new Thread("efs transfer")
			{
				@Override
				public void run()
				{
					runTasks();
				}
			};
			worker.start();
		}
	}

	/**
	 * The next waiting task, now running; or null, and the worker ends.
	 */
	private synchronized ESFile nextTask()
	{
		for (int i = 0; i < tasks.size(); i++)
		{
			ESFile task = tasks.get(i);
			if (task.getEsTransferTask().getStatus() == 0)
			{
				setStatus(task, 1);
				return task;
			}
		}
		// Clearing worker while holding the lock means that no task can be queued between the last
		// check and the end of the thread without a new worker being started.
		worker = null;
		return null;
	}

	private synchronized boolean isRunning(ESFile task)
	{
		// Cancelling removes the task but pausing only changes its status, so both checks are
		// needed.
		return task.getEsTransferTask().getStatus() == 1 && tasks.contains(task);
	}

	private void runTasks()
	{
		ESFile task;
		while ((task = nextTask()) != null)
		{
			int error;
			try
			{
				// An exception ends only this task, with ERROR_NETWORK; the worker goes on with
				// the next one.
				error = task.getEsTransferTask().getTaskType() == 0 ? download(task) : upload(task);
			} catch (IOException e)
			{
				error = CloudFM.ERROR_NETWORK;
			} catch (RuntimeException e)
			{
				error = CloudFM.ERROR_NETWORK;
			}
			finish(task, error);
		}
	}

	/**
	 * Ends a task that stopped running: done, failed, or left as paused or cancelled.
	 */
	private void finish(final ESFile task, final int error)
	{
		final EsTransferTask state = task.getEsTransferTask();
		// Computed before a success changes the task type to 2.
		final int operationType = state.getTaskType() == 1 ? 10 : 9;
		synchronized (this)
		{
			// A task paused or cancelled while it ran keeps the state set there, and the listener
			// does not hear of it; this also hides the 0 that a loop gives when it stopped early.
			if (!isRunning(task))
			{
				return;
			}
			if (error == 0)
			{
				// A done task leaves the queue and gets task type 2, so its broadcast no longer
				// names download or upload.
				tasks.remove(task);
				state.setTaskType(2);
				state.setStatus(3);
			} else
			{
				// A failed task stays queued with status 4, so resumeTask can retry it or addTask
				// can replace it.
				state.setErrorNo(error);
				state.setStatus(4);
			}
			save(task);
		}
		notifyChange(task);
		// The listener is called on the UI thread and read there, so a listener set in the
		// meantime gets the result.
		EsUtil.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener == null)
				{
					return;
				}
				if (error == 0)
				{
					listener.didSuccessWithOperationType(operationType, task.clone());
				} else
				{
					listener.didFailedWithOperationType(operationType, error);
				}
			}
		});
	}

	private long lastProgress = 0;

	private void progress(ESFile task, long completed)
	{
		task.getEsTransferTask().setCompltedSize(completed);
		long now = System.currentTimeMillis();
		// The in-memory size is always updated, but saving and what 2 happen at most every 300 ms;
		// lastProgress is shared by all tasks.
		if (now - lastProgress >= PROGRESS_INTERVAL)
		{
			lastProgress = now;
			synchronized (this)
			{
				if (!isRunning(task))
				{
					return;
				}
				save(task);
			}
			sendMessage(2, task);
		}
	}

	private int download(ESFile task) throws IOException
	{
		EsTransferTask state = task.getEsTransferTask();
		File dst = new File(state.getDstAbsolutePath());
		dst.getParentFile().mkdirs();
		// Resumes from the completed size but not past what the file holds: completed 5000 with a
		// 4096-byte file gives offset 4096; a missing file starts at 0.
		long offset = dst.isFile() ? Math.min(state.getCompltedSize(), dst.length()) : 0;
		HttpURLConnection connection = CloudFM.connect("download.csp?"
				+ CloudFM.storageQuery(task.getPath()) + "&offset=" + offset, "GET");
		try
		{
			if (connection.getResponseCode() != 200)
			{
				// The error body is parsed as JSON and its result becomes the error; when result
				// is absent, ERROR_NETWORK.
				JSONObject answer = new JSONObject(new String(CloudFM.readAll(connection
						.getErrorStream()), "UTF-8"));
				return answer.optInt("result", CloudFM.ERROR_NETWORK);
			}
			InputStream in = connection.getInputStream();
			RandomAccessFile out = new RandomAccessFile(dst, "rw");
			try
			{
				// Cutting the file at offset drops bytes that an earlier run wrote past it.
				out.setLength(offset);
				out.seek(offset);
				byte[] buffer = new byte[8192];
				int count;
				long completed = offset;
				// isRunning is checked before each read, so pause or cancel stops the download
				// within one buffer.
				while (isRunning(task) && (count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
					completed += count;
					progress(task, completed);
				}
				state.setCompltedSize(completed);
				// The size grows to at least what was received.
				task.setSize(Math.max(task.getSize(), completed));
			} finally
			{
				out.close();
				in.close();
			}
			return 0;
		} catch (org.json.JSONException e)
		{
			return CloudFM.ERROR_NETWORK;
		} finally
		{
			connection.disconnect();
		}
	}

	private int upload(ESFile task) throws IOException
	{
		EsTransferTask state = task.getEsTransferTask();
		File src = new File(ESCommon.getInstance().getUserLocalHomeDir() + task.getPath());
		if (!src.isFile())
		{
			return ERROR_LOCAL_MISSING;
		}
		// The overwrite flag comes from the user data set by uploadFile; anything else means no
		// overwrite.
		boolean overwrite = Boolean.TRUE.equals(task.getUserData());
		long completed = state.getCompltedSize();
		RandomAccessFile in = new RandomAccessFile(src, "r");
		try
		{
			long size = in.length();
			// The do-while sends at least one request, so an empty file still gets one zero-length
			// piece.
			do
			{
				if (!isRunning(task))
				{
					return 0;
				}
				// Pieces are at most 256 KiB from the offset: a 600 KiB file goes as 256, 256 and
				// 88 KiB at offsets 0, 262144 and 524288.
				byte[] piece = new byte[(int) Math.min(PIECE_SIZE, size - completed)];
				in.seek(completed);
				in.readFully(piece);
				HttpURLConnection connection = CloudFM.connect("upload.csp?"
						+ CloudFM.storageQuery(state.getDstAbsolutePath()) + "&offset=" + completed
						+ "&overwrite=" + (overwrite ? 1 : 0), "POST");
				try
				{
					connection.setDoOutput(true);
					connection.setFixedLengthStreamingMode(piece.length);
					OutputStream out = connection.getOutputStream();
					out.write(piece);
					out.close();
					// Status codes below 400 come with the answer on the input stream, others on
					// the error stream; either holds JSON whose result 0 means the piece was
					// taken.
					InputStream answerStream = connection.getResponseCode() < 400 ? connection
							.getInputStream() : connection.getErrorStream();
					int result = new JSONObject(new String(CloudFM.readAll(answerStream),
							"UTF-8")).optInt("result", CloudFM.ERROR_NETWORK);
					if (result != 0)
					{
						return result;
					}
				} catch (org.json.JSONException e)
				{
					return CloudFM.ERROR_NETWORK;
				} finally
				{
					connection.disconnect();
				}
				// completed moves on only after the server took the piece, so after a failure the
				// same piece is sent again when the task is resumed.
				completed += piece.length;
				progress(task, completed);
			} while (completed < size);
			return 0;
		} finally
		{
			in.close();
		}
	}
}
