/*
 * Turns each file-manager operation into one blocking HTTP request to the gateway and reports the
 * outcome through the inherited succeed and fail, which post to the listener on the main thread.
 * Each public operation called on the main thread starts a new thread that calls the same method
 * again, so requests run off that thread. request turns any failure into an answer whose result is
 * ERROR_NETWORK, so callers only check that number. Apart from init, only listDirectory changes
 * currentPath and currentFiles. newFolder and rename relist the current directory under their own
 * operation type, and search, copy and move can be cut short through the shared cancelled flag and
 * activeConnection.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The personal and public storages of the gateway's file service, "/__cloud/<storage id>/...".
 * Requests go to <global_host>/por/efs/*.csp with the session's TWFID cookie and answer JSON
 * with "result" 0 on success or the error number:
 * list.csp?storage=&path= and search.csp?storage=&path=&key= give "files" (name, dir, size,
 * mtime, and for search the path); mkdir.csp?storage=&path=; rename.csp?storage=&path=&name=;
 * delete.csp?storage=&path=... gives "deleted"; copy.csp and move.csp?storage=&path=...
 * &dststorage=&dstpath=&overwrite=; open.csp?storage=&path= gives the "id" and "name" of the
 * remote app that opens the file.
 */
public class CloudFM extends BaseFM
{
	/** The file service cannot be reached or answered nonsense. */
	static final int ERROR_NETWORK = 1;

	/**
	 * The connection of the request in progress, so that cancel can disconnect it from another
	 * thread; null when no request runs.
	 */
	private volatile HttpURLConnection activeConnection = null;
	/**
	 * Set by cancel and cleared at the start of search and transfer, which check it after their
	 * request returns and then report nothing.
	 */
	private volatile boolean cancelled = false;

	public CloudFM(Context context, DelegateListener listener)
	{
		super(context, listener);
	}

	/**
	 * Loads the gateway host and session id into ESCommon, where connect reads them for every
	 * request.
	 */
	@Override
	public void init()
	{
		currentPath = ESCommon.CLOUD_ROOT;
		ESCommon.getInstance().initCloudApi();
	}

	/**
	 * A worker thread without a Looper gets null here, so it counts as off the UI thread.
	 */
	private static boolean onUiThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * "storage=<id>&path=<path inside the storage>" of an absolute path.
	 */
	static String storageQuery(String absolutePath)
	{
		// absolutePath is expected to lie under "/__cloud/<id>"; for example "/__cloud/3/a b"
		// gives "storage=3&path=%2Fa+b".
		return "storage=" + ESCommon.storageIdOf(absolutePath) + "&path="
				+ encode(ESCommon.storagePathOf(absolutePath));
	}

	static String encode(String value)
	{
		try
		{
			// URLEncoder turns spaces into + and slashes into %2F; UTF-8 is always supported, so
			// the catch is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens a connection to the file service with the session cookie.
	 */
	static HttpURLConnection connect(String request, String method) throws IOException
	{
		String host = ESCommon.getInstance().getCloudHost();
		// Dropping a trailing slash makes "host/" and "host" both give "host/por/efs/<request>".
		if (host.endsWith("/"))
		{
			host = host.substring(0, host.length() - 1);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(host + "/por/efs/" + request)
				.openConnection();
		connection.setRequestMethod(method);
		// Waits up to 15 s to connect and 60 s between reads; a timeout reaches request as an
		// exception and becomes ERROR_NETWORK.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(60000);
		connection.setRequestProperty("Cookie", "TWFID=" + ESCommon.getInstance().getTwfid());
		return connection;
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// read blocks until at least one byte arrives or the stream ends, so > 0 stops only at end
		// of stream.
		while ((count = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * The JSON answer of a request; "result" is ERROR_NETWORK when it failed.
	 */
	private JSONObject request(String request, String method)
	{
		try
		{
			HttpURLConnection connection = connect(request, method);
			// Published before any I/O so that a cancel can disconnect a request that is still
			// connecting or reading; the finally clears it so that a later cancel leaves a
			// finished connection alone.
			activeConnection = connection;
			try
			{
				// Every parameter travels in the query string, so the POST body is left empty.
				if (method.equals("POST"))
				{
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					out.close();
				}
				// Statuses from 400 up are read from the error stream, so a JSON error answer
				// still yields its result number; a body that is not JSON throws and becomes
				// ERROR_NETWORK.
				InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
						: connection.getErrorStream();
				return new JSONObject(new String(readAll(in), "UTF-8"));
			} finally
			{
				activeConnection = null;
				connection.disconnect();
			}
		} catch (Exception e)
		{
			// Any failure, including a disconnect by cancel, a timeout or a parse error, comes
			// back as an answer with result ERROR_NETWORK.
			try
			{
				return new JSONObject().put("result", ERROR_NETWORK);
			} catch (Exception e2)
			{
				throw new IllegalStateException(e2);
			}
		}
	}

	/**
	 * A missing "files" array gives an empty list. Search items carry a "path" inside the storage,
	 * so the storage root goes in front: dir "/__cloud/3/a" and path "/a/b/x.txt" give
	 * "/__cloud/3/a/b/x.txt". Listing items become dir + "/" + name.
	 */
	private ArrayList<ESFile> toFiles(JSONObject answer, String dir)
	{
		ArrayList<ESFile> files = new ArrayList<ESFile>();
		JSONArray array = answer.optJSONArray("files");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject item = array.optJSONObject(i);
			ESFile file = new ESFile();
			file.setName(item.optString("name"));
			boolean directory = item.optBoolean("dir");
			file.setDirectory(directory);
			// A missing size or mtime becomes 0; an entry with both 0 is what EsUtil treats as the
			// placeholder row of an empty list.
			file.setSize(item.optLong("size"));
			file.setModifyTime(item.optLong("mtime"));
			file.setImageName(imageName(file.getName(), directory));
			if (item.has("path"))
			{
				String root = ESCommon.CLOUD_ROOT + "/" + ESCommon.storageIdOf(dir);
				file.setPath(root + item.optString("path"));
			} else
			{
				file.setPath(dir + "/" + file.getName());
			}
			files.add(file);
		}
		return files;
	}

	/**
	 * For example "/__cloud/3" for a currentPath of "/__cloud/3/a/b"; resolve never climbs above
	 * it with "..".
	 */
	private String storageRoot()
	{
		return ESCommon.CLOUD_ROOT + "/" + ESCommon.storageIdOf(currentPath);
	}

	@Override
	public void listDirectory(final String path, final boolean refresh, final int operationType)
	{
		if (onUiThread())
		{
			new Thread()
			{
				@Override
				public void run()
				{
					listDirectory(path, refresh, operationType);
				}
			}.start();
			return;
		}
		// Only "/" and ".." are resolved; any other path is taken as absolute. Example: at
		// "/__cloud/3/a/b", ".." gives "/__cloud/3/a", and at "/__cloud/3" it stays "/__cloud/3".
		String dir = (path.equals("/") || path.equals("..")) ? resolve(path, storageRoot()) : path;
		JSONObject answer = request("list.csp?" + storageQuery(dir), "GET");
		int result = answer.optInt("result", ERROR_NETWORK);
		// On failure, currentPath and currentFiles still describe the previous directory.
		if (result != 0)
		{
			fail(operationType, result);
			return;
		}
		ArrayList<ESFile> files = toFiles(answer, dir);
		sort(files, sortType);
		// The directory changes only after a successful answer. The listener gets a copy, so its
		// list stays separate from currentFiles, which sortDirectory sorts again.
		currentPath = dir;
		currentFiles = files;
		succeed(operationType, new ArrayList<ESFile>(files));
	}

	/**
	 * Searches below the current directory; cancelSearch drops the answer.
	 */
	@Override
	public void search(final String key)
	{
		if (onUiThread())
		{
			new Thread()
			{
				@Override
				public void run()
				{
					search(key);
				}
			}.start();
			return;
		}
		// Cleared before the request so that an earlier cancel does not drop this search; a cancel
		// during the request sets it again.
		cancelled = false;
		JSONObject answer = request("search.csp?" + storageQuery(currentPath) + "&key="
				+ encode(key), "GET");
		// A cancelled search reports neither success nor failure, even though the disconnect made
		// the request fail.
		if (cancelled)
		{
			return;
		}
		int result = answer.optInt("result", ERROR_NETWORK);
		if (result != 0)
		{
			fail(2, result);
			return;
		}
		// Results are sorted like a listing but replace neither currentFiles nor currentPath.
		ArrayList<ESFile> files = toFiles(answer, currentPath);
		sort(files, sortType);
		succeed(2, files);
	}

	/**
	 * Gives the resource that opens the file in a remote app: svc REMOTEOPEN, id, name,
	 * storageid and filepath.
	 */
	@Override
	public void openFile(final ESFile file)
	{
		if (onUiThread())
		{
			new Thread()
			{
				@Override
				public void run()
				{
					openFile(file);
				}
			}.start();
			return;
		}
		JSONObject answer = request("open.csp?" + storageQuery(file.getPath()), "GET");
		int result = answer.optInt("result", ERROR_NETWORK);
		if (result != 0)
		{
			fail(3, result);
			return;
		}
		// id and name come from the answer, with name falling back to the file's own name.
		// storageid and filepath locate the file: "/__cloud/3/doc/a.txt" gives 3 and "/doc/a.txt".
		Map<String, Object> resource = new HashMap<String, Object>();
		resource.put("svc", "REMOTEOPEN");
		resource.put("id", Integer.valueOf(answer.optInt("id")));
		resource.put("name", answer.optString("name", file.getName()));
		resource.put("storageid", Integer.valueOf(ESCommon.storageIdOf(file.getPath())));
		resource.put("filepath", ESCommon.storagePathOf(file.getPath()));
		succeed(3, resource);
	}

	@Override
	public void newFolder(final String name)
	{
		if (onUiThread())
		{
			new Thread()
			{
				@Override
				public void run()
				{
					newFolder(name);
				}
			}.start();
			return;
		}
		// The folder is made inside currentPath. On success the current directory is listed again
		// under type 4, so the new listing is the result of the new-folder operation.
		int result = request("mkdir.csp?" + storageQuery(currentPath + "/" + name), "POST")
				.optInt("result", ERROR_NETWORK);
		if (result != 0)
		{
			fail(4, result);
			return;
		}
		listDirectory("/", true, 4);
	}

	@Override
	public void rename(final String oldName, final String newName)
	{
		if (onUiThread())
		{
			new Thread()
			{
				@Override
				public void run()
				{
					rename(oldName, newName);
				}
			}.start();
			return;
		}
		// oldName is taken relative to currentPath, and newName is sent as a bare name; success
		// relists under type 6.
		int result = request("rename.csp?" + storageQuery(currentPath + "/" + oldName) + "&name="
				+ encode(newName), "POST").optInt("result", ERROR_NETWORK);
		if (result != 0)
		{
			fail(6, result);
			return;
		}
		listDirectory("/", true, 6);
	}

	/**
	 * The storage comes from the first file, so files must not be empty. Each file adds its own
	 * path parameter: two files in storage 3 give "storage=3&path=%2Fa&path=%2Fb".
	 */
	private static String pathsQuery(ArrayList files)
	{
		StringBuilder query = new StringBuilder("storage=").append(ESCommon
				.storageIdOf(((ESFile) files.get(0)).getPath()));
		for (int i = 0; i < files.size(); i++)
		{
			query.append("&path=").append(
					encode(ESCommon.storagePathOf(((ESFile) files.get(i)).getPath())));
		}
		return query.toString();
	}

	/**
	 * Gives the deleted files; when some could not be deleted, error 21.
	 */
	@Override
	public void deleteFile(final ArrayList files)
	{
		if (onUiThread())
		{
			new Thread()
			{
				@Override
				public void run()
				{
					deleteFile(files);
				}
			}.start();
			return;
		}
		JSONObject answer = request("delete.csp?" + pathsQuery(files), "POST");
		int result = answer.optInt("result", ERROR_NETWORK);
		if (result != 0)
		{
			fail(20, result);
			return;
		}
		// On success the listener receives a copy of the requested list.
		succeed(20, new ArrayList(files));
	}

	/**
	 * Shared body of copy (18, copy.csp) and move (19, move.csp). The destination goes as storage
	 * and inner path: dstDir "/__cloud/5/in" gives "dststorage=5&dstpath=%2Fin", and overwrite is
	 * sent as 1 or 0.
	 */
	private void transfer(final int operationType, final String request, final ArrayList files,
			final String dstDir, final boolean overwrite)
	{
		if (onUiThread())
		{
			new Thread()
			{
				@Override
				public void run()
				{
					transfer(operationType, request, files, dstDir, overwrite);
				}
			}.start();
			return;
		}
		cancelled = false;
		JSONObject answer = request(request + "?" + pathsQuery(files) + "&dststorage="
				+ ESCommon.storageIdOf(dstDir) + "&dstpath="
				+ encode(ESCommon.storagePathOf(dstDir)) + "&overwrite=" + (overwrite ? 1 : 0),
				"POST");
		if (cancelled)
		{
			return;
		}
		int result = answer.optInt("result", ERROR_NETWORK);
		if (result != 0)
		{
			fail(operationType, result);
			return;
		}
		// Success carries null as its data.
		succeed(operationType, null);
	}

	@Override
	public void copyWithSrc(String srcDir, ArrayList files, String dstDir, boolean overwrite)
	{
		transfer(18, "copy.csp", files, dstDir, overwrite);
	}

	@Override
	public void moveWithSrc(String srcDir, ArrayList files, String dstDir, boolean overwrite)
	{
		transfer(19, "move.csp", files, dstDir, overwrite);
	}

	/**
	 * The flag is set before disconnecting, so when the disconnect makes request return, the
	 * waiting search or transfer already sees cancelled. Reading the field once into a local keeps
	 * it from turning null between the check and the call.
	 */
	private void cancel()
	{
		cancelled = true;
		HttpURLConnection connection = activeConnection;
		if (connection != null)
		{
			connection.disconnect();
		}
	}

	/**
	 * cancelCopy, cancelMove and cancelSearch all stop the one active request, whichever operation
	 * started it.
	 */
	public void cancelCopy()
	{
		cancel();
	}

	public void cancelMove()
	{
		cancel();
	}

	public void cancelSearch()
	{
		cancel();
	}
}
