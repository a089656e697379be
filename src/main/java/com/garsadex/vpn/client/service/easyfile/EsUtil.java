package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the file manager: checks on selections, sizes, the file manager's own settings and
 * opening local files.
 */
public class EsUtil
{
	/** Characters a file name may not hold. */
	public static final String[] mSpecialStr = { "\\", "/", ":", "*", "?", "\"", "<", ">", "|" };
	/** The largest file that may be uploaded. */
	private static final long MAX_UPLOAD_SIZE = 2L * 1024 * 1024 * 1024;
	/** Below this share of free space a transfer asks first. */
	private static final int MIN_FREE_PERCENT = 10;
	private static final String CONFIG_NAME = "easyfile_config";
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private static boolean isPlaceholder(ESFile file)
	{
		return file.getSize() == 0 && file.getModifyTime() == 0;
	}

	/**
	 * Only plain cloud files can be downloaded.
	 */
	public static boolean checkDownFile(ArrayList files)
	{
		if (files == null || files.size() == 0)
		{
			return false;
		}
		for (int i = 0; i < files.size(); i++)
		{
			ESFile file = (ESFile) files.get(i);
			if (file.isDirectory() || isPlaceholder(file)
					|| !file.getPath().startsWith(ESCommon.CLOUD_ROOT))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The selection may be put into dstDir ("" when no folder is chosen yet): it is not empty and
	 * no entry is dstDir or a folder above it.
	 */
	public static boolean checkUpLoadFile(ArrayList files, String dstDir)
	{
		if (files == null || files.size() == 0)
		{
			return false;
		}
		for (int i = 0; i < files.size(); i++)
		{
			ESFile file = (ESFile) files.get(i);
			if (isPlaceholder(file))
			{
				return false;
			}
			if (dstDir != null && !dstDir.equals("")
					&& (dstDir.equals(file.getPath()) || dstDir.startsWith(file.getPath() + "/")))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The selection is not empty and none of it is waiting or running in a transfer.
	 */
	public static boolean checkTransferFile(ArrayList files)
	{
		if (files == null || files.size() == 0)
		{
			return false;
		}
		ArrayList tasks = SettingsStore.getInstance().getTransferFiles();
		for (int i = 0; i < files.size(); i++)
		{
			ESFile file = (ESFile) files.get(i);
			if (isPlaceholder(file))
			{
				return false;
			}
			for (int j = 0; tasks != null && j < tasks.size(); j++)
			{
				ESFile task = (ESFile) tasks.get(j);
				if (task.getEsTransferTask().getStatus() <= 1
						&& file.getPath().equals(task.getPath()))
				{
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isFileSizeLarge(ArrayList files)
	{
		for (int i = 0; files != null && i < files.size(); i++)
		{
			if (((ESFile) files.get(i)).getSize() > MAX_UPLOAD_SIZE)
			{
				return true;
			}
		}
		return false;
	}

	public static long getFileSize(ArrayList files)
	{
		long size = 0;
		for (int i = 0; files != null && i < files.size(); i++)
		{
			size += ((ESFile) files.get(i)).getSize();
		}
		return size;
	}

	/**
	 * The local storage can hold the files.
	 */
	public static boolean capacityEnough(Context context, ArrayList files)
	{
		return getFileSize(files) <= getAvailaleSize(context);
	}

	/**
	 * At least a tenth of the local storage is free.
	 */
	public static boolean isAvailable(Context context)
	{
		File home = homeDir();
		long total = home.getTotalSpace();
		return total <= 0 || home.getUsableSpace() * 100 / total >= MIN_FREE_PERCENT;
	}

	public static long getAvailaleSize(Context context)
	{
		return homeDir().getUsableSpace();
	}

	private static File homeDir()
	{
		File home = new File(ESCommon.getInstance().getUserLocalHomeDir());
		home.mkdirs();
		return home;
	}

	public static void putConfig(Context context, String key, int value)
	{
		SharedPreferences preferences = context.getSharedPreferences(CONFIG_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putInt(key, value).commit();
	}

	public static int getConfig(Context context, String key, int defaultValue)
	{
		return context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE).getInt(key,
				defaultValue);
	}

	public static String convertUnit(Context context, long size)
	{
		return Formatter.formatFileSize(context, size);
	}

	public static String formatModifyTime(Context context, long time)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * The drawable of an icon name, or the generic file icon.
	 */
	public static int getIcon(Context context, String imageName)
	{
		int id = imageName == null ? 0 : context.getResources().getIdentifier(imageName,
				"drawable", context.getPackageName());
		return id != 0 ? id : R.drawable.es_icon;
	}

	public static String removeBlankString(String str)
	{
		return str == null ? "" : str.trim();
	}

	/**
	 * Cuts str to at most maxBytes bytes of the default charset, never inside a character.
	 */
	public static String subString(String str, int maxBytes)
	{
		int end = 0;
		int bytes = 0;
		while (end < str.length())
		{
			int next = str.offsetByCodePoints(end, 1);
			bytes += str.substring(end, next).getBytes().length;
			if (bytes > maxBytes)
			{
				break;
			}
			end = next;
		}
		return str.substring(0, end);
	}

	/**
	 * A path such as "/__local/a.txt" exists under the local home directory.
	 */
	public static boolean localFileExist(String path)
	{
		return new File(ESCommon.getInstance().getUserLocalHomeDir() + path).exists();
	}

	/**
	 * A downloaded copy of one of the files is already in the local folder.
	 */
	public static boolean checkFileExist(Context context, ArrayList files)
	{
		for (int i = 0; files != null && i < files.size(); i++)
		{
			if (localFileExist(ESCommon.LOCAL_ROOT + "/" + ((ESFile) files.get(i)).getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills intent to view the local file: 0 when an app can open it, 132 when the file is
	 * missing, 133 when no app handles its type.
	 */
	public static int openFileWithApp(Context context, Intent intent, String absolutePath)
	{
		File file = new File(absolutePath);
		if (!file.isFile())
		{
			return 132;
		}
		String name = file.getName();
		String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(
				name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), mimeType == null ? "*/*" : mimeType);
		if (mimeType == null
				|| context.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
		{
			return 133;
		}
		return 0;
	}

	/**
	 * A finished task is shown as the file it produced: the destination becomes the path (relative
	 * to the local home when it lies there) and the source the destination.
	 */
	public static ESFile changeSrcToDsp(ESFile file)
	{
		EsTransferTask task = file.getEsTransferTask();
		if (task.getStatus() == 3 && task.getDstAbsolutePath() != null)
		{
			String home = ESCommon.getInstance().getUserLocalHomeDir();
			String dst = task.getDstAbsolutePath();
			task.setDstAbsolutePath(file.getPath());
			file.setPath(dst.startsWith(home) ? dst.substring(home.length()) : dst);
		}
		return file;
	}

	/**
	 * Undoes changeSrcToDsp, giving back the task as stored.
	 */
	public static ESFile changeDstToSrc(ESFile file)
	{
		EsTransferTask task = file.getEsTransferTask();
		if (task.getStatus() == 3 && task.getDstAbsolutePath() != null)
		{
			String path = file.getPath();
			file.setPath(task.getDstAbsolutePath());
			task.setDstAbsolutePath(path.startsWith(ESCommon.LOCAL_ROOT) ? ESCommon.getInstance()
					.getUserLocalHomeDir() + path : path);
		}
		return file;
	}

	public static void runOnUiThread(Runnable runnable)
	{
		uiHandler.post(runnable);
	}

	public static String generatePhotoFileName()
	{
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
				+ ".jpg";
	}

	/**
	 * Points the intent at the system's own app for it, when one is installed.
	 */
	public static Intent getSystemIntent(Context context, Intent intent)
	{
		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : apps)
		{
			if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			{
				intent.setPackage(info.activityInfo.packageName);
				break;
			}
		}
		return intent;
	}

	/**
	 * The MD5 of the file's content in lower-case hex, or null when it cannot be read.
	 */
	public static String getFileMD5(File file)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					digest.update(buffer, 0, count);
				}
			} finally
			{
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest())
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e)
		{
			return null;
		}
	}
}
