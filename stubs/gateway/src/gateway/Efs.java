// Stands in for the VPN gateway (a server that cannot be had here): its file service,
// /por/efs/*.csp, on folders below the run folder (storage/).
package gateway;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Storages come from storages.properties (storages=ids; storage.<id>.{text,private,control}, control
 * bits 1 write, 2 download, 4 upload); a user reaches those of the user option "storages" (all
 * when unset). A public storage is run/storage/<id>, a private one run/storage/<id>/<user>; the
 * first start copies data/storage there. Replies are JSON with "result" 0 or the error number the
 * app's es_error_type lists.
 */
class Efs {
	static final int NOT_FOUND = 2, EXISTS = 3, NO_PERMISSION = 4, BAD_NAME = 6, INTO_ITSELF = 9,
			NO_STORAGE = 10, COPY_FAILED = 18, MOVE_FAILED = 19, DELETE_FAILED = 20,
			PARTLY_DELETED = 21, UPLOAD_REFUSED = 22, UNKNOWN = 23;
	static final int WRITE = 1, DOWNLOAD = 2, UPLOAD = 4;

	private final GatewayServer gw;
	final Properties storages;
	private final File root;

	/** A failed request: its error number. */
	static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code) {
			super("efs error " + code);
			this.code = code;
		}
	}

	Efs(GatewayServer gw) throws IOException {
		this.gw = gw;
		this.storages = gw.load("storages.properties");
		this.root = new File(gw.runDir, "storage");
		File seed = new File(gw.dataDir, "storage");
		if (!root.exists() && seed.isDirectory()) {
			copyTree(seed, root);
		}
	}

	/** The storage ids the user may reach. */
	List<String> storageIds(String user) {
		String allowed = gw.userValue(user, "storages", null);
		List<String> ids = new ArrayList<String>();
		for (String id : storages.getProperty("storages", "").split(",")) {
			id = id.trim();
			if (!id.isEmpty() && (allowed == null || (',' + allowed.replace(" ", "") + ',').contains(',' + id + ','))) {
				ids.add(id);
			}
		}
		return ids;
	}

	int control(String id) {
		return Integer.parseInt(storages.getProperty("storage." + id + ".control", "0"));
	}

	boolean isPrivate(String id) {
		return Boolean.parseBoolean(storages.getProperty("storage." + id + ".private", "false"));
	}

	/** The &lt;Storage .../&gt; elements of the user's configuration. */
	String storageConfig(String user) {
		StringBuilder xml = new StringBuilder();
		for (String id : storageIds(user)) {
			xml.append("<Storage storage_id=\"").append(id).append("\" text=\"")
					.append(GatewayServer.esc(storages.getProperty("storage." + id + ".text", id)))
					.append("\" isPrivatePath=\"").append(isPrivate(id)).append("\" storage_control=\"")
					.append(control(id)).append("\"/>");
		}
		return xml.toString();
	}

	void handle(GatewayServer.Req req, String op) throws IOException {
		String user = req.session.user;
		try {
			String reply;
			switch (op) {
			case "list.csp":
				reply = list(dir(user, req.get("storage"), req.get("path"), 0), null, null);
				break;
			case "search.csp":
				reply = list(dir(user, req.get("storage"), req.get("path"), 0), req.get("key", "").toLowerCase(Locale.ROOT), "");
				break;
			case "mkdir.csp": {
				File f = file(user, req.get("storage"), req.get("path"), WRITE);
				if (f.exists()) {
					throw new Fail(EXISTS);
				}
				if (!f.getParentFile().isDirectory()) {
					throw new Fail(NOT_FOUND);
				}
				if (!f.mkdir()) {
					throw new Fail(UNKNOWN);
				}
				reply = ok("");
				break;
			}
			case "rename.csp": {
				File f = existing(user, req.get("storage"), req.get("path"), WRITE);
				String name = checkName(req.get("name"));
				File to = new File(f.getParentFile(), name);
				if (to.exists()) {
					throw new Fail(EXISTS);
				}
				if (!f.renameTo(to)) {
					throw new Fail(UNKNOWN);
				}
				reply = ok("");
				break;
			}
			case "delete.csp": {
				StringBuilder deleted = new StringBuilder();
				boolean failed = false;
				for (String path : req.all("path")) {
					File f = existing(user, req.get("storage"), path, WRITE);
					if (deleteTree(f)) {
						deleted.append(deleted.length() == 0 ? "" : ",").append(GatewayServer.jsonStr(path));
					} else {
						failed = true;
					}
				}
				reply = failed ? "{\"result\":" + PARTLY_DELETED + ",\"deleted\":[" + deleted + "]}"
						: ok(",\"deleted\":[" + deleted + "]");
				break;
			}
			case "copy.csp":
			case "move.csp":
				reply = transfer(req, user, op.equals("move.csp"));
				break;
			case "open.csp":
				reply = open(existing(user, req.get("storage"), req.get("path"), DOWNLOAD));
				break;
			case "download.csp": {
				File f = existing(user, req.get("storage"), req.get("path"), DOWNLOAD);
				if (f.isDirectory()) {
					throw new Fail(NOT_FOUND);
				}
				long offset = Long.parseLong(req.get("offset", "0"));
				if (offset < 0 || offset > f.length()) {
					throw new Fail(UNKNOWN);
				}
				// Streamed from the offset, so a large file is not held in memory.
				req.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				req.ex.sendResponseHeaders(200, offset == f.length() ? -1 : f.length() - offset);
				try (RandomAccessFile in = new RandomAccessFile(f, "r");
						java.io.OutputStream out = req.ex.getResponseBody()) {
					in.seek(offset);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				}
				return;
			}
			case "upload.csp":
				reply = upload(req, user);
				break;
			default:
				GatewayServer.send(req.ex, 404, "application/json", "{\"result\":" + UNKNOWN + "}");
				return;
			}
			GatewayServer.send(req.ex, 200, "application/json", reply);
		} catch (Fail f) {
			GatewayServer.send(req.ex, op.equals("download.csp") ? 403 : 200, "application/json",
					"{\"result\":" + f.code + "}");
		}
	}

	private static String ok(String more) {
		return "{\"result\":0" + more + "}";
	}

	/** The storage's folder for the user, checked against the storage's control bits. */
	private File storageRoot(String user, String id, int needs) throws Fail {
		if (id == null || !storageIds(user).contains(id)) {
			throw new Fail(NO_STORAGE);
		}
		if ((control(id) & needs) != needs) {
			throw new Fail(NO_PERMISSION);
		}
		File dir = isPrivate(id) ? new File(new File(root, id), user) : new File(root, id);
		dir.mkdirs();
		return dir;
	}

	/** The file at path (inside the storage) without checking that it exists. */
	File file(String user, String id, String path, int needs) throws Fail {
		File base = storageRoot(user, id, needs);
		if (path == null) {
			path = "/";
		}
		for (String part : path.split("/")) {
			if (part.equals("..") || part.equals(".")) {
				throw new Fail(BAD_NAME);
			}
		}
		return path.equals("/") || path.isEmpty() ? base : new File(base, path.startsWith("/") ? path.substring(1) : path);
	}

	File existing(String user, String id, String path, int needs) throws Fail {
		File f = file(user, id, path, needs);
		if (!f.exists() || f.equals(file(user, id, "/", 0)) && needs == WRITE) {
			throw new Fail(f.exists() ? NO_PERMISSION : NOT_FOUND);
		}
		return f;
	}

	private File dir(String user, String id, String path, int needs) throws Fail {
		File f = file(user, id, path, needs);
		if (!f.isDirectory()) {
			throw new Fail(NOT_FOUND);
		}
		return f;
	}

	private static String checkName(String name) throws Fail {
		if (name == null || name.trim().isEmpty() || name.matches(".*[/\\\\:*?\"<>|].*") || name.equals("..")
				|| name.equals(".")) {
			throw new Fail(BAD_NAME);
		}
		return name;
	}

	/** The folder's entries, or with a key every file below it whose name holds the key. */
	private String list(File dir, String key, String prefix) {
		StringBuilder files = new StringBuilder();
		collect(dir, key, prefix, files);
		return ok(",\"files\":[" + files + "]");
	}

	private void collect(File dir, String key, String prefix, StringBuilder out) {
		File[] entries = dir.listFiles();
		if (entries == null) {
			return;
		}
		java.util.Arrays.sort(entries);
		for (File f : entries) {
			if (key == null || f.getName().toLowerCase(Locale.ROOT).contains(key)) {
				out.append(out.length() == 0 ? "" : ",").append("{\"name\":").append(GatewayServer.jsonStr(f.getName()))
						.append(",\"dir\":").append(f.isDirectory()).append(",\"size\":")
						.append(f.isDirectory() ? 0 : f.length()).append(",\"mtime\":").append(f.lastModified());
				if (key != null) {
					out.append(",\"path\":").append(GatewayServer.jsonStr(prefix + "/" + f.getName()));
				}
				out.append('}');
			}
			if (key != null && f.isDirectory()) {
				collect(f, key, prefix + "/" + f.getName(), out);
			}
		}
	}

	private String transfer(GatewayServer.Req req, String user, boolean move) throws Fail, IOException {
		String id = req.get("storage");
		File dst = dir(user, req.get("dststorage"), req.get("dstpath"), WRITE);
		boolean overwrite = "1".equals(req.get("overwrite"));
		for (String path : req.all("path")) {
			File src = existing(user, id, path, move ? WRITE : 0);
			File to = new File(dst, src.getName());
			if ((dst.getCanonicalPath() + File.separator).startsWith(src.getCanonicalPath() + File.separator)) {
				throw new Fail(INTO_ITSELF);
			}
			if (to.equals(src)) {
				continue;
			}
			if (to.exists()) {
				if (!overwrite) {
					throw new Fail(EXISTS);
				}
				deleteTree(to);
			}
			try {
				copyTree(src, to);
			} catch (IOException e) {
				throw new Fail(move ? MOVE_FAILED : COPY_FAILED);
			}
			if (move && !deleteTree(src)) {
				throw new Fail(MOVE_FAILED);
			}
		}
		return ok("");
	}

	/** Writes the body at offset; offset 0 starts the file (refused when it exists, unless overwrite). */
	private String upload(GatewayServer.Req req, String user) throws Fail, IOException {
		File f = file(user, req.get("storage"), req.get("path"), UPLOAD);
		checkName(f.getName());
		long offset = Long.parseLong(req.get("offset", "0"));
		if (!f.getParentFile().isDirectory()) {
			throw new Fail(NOT_FOUND);
		}
		if (f.isDirectory() || (offset == 0 && f.exists() && !"1".equals(req.get("overwrite")))) {
			throw new Fail(EXISTS);
		}
		if (offset > (f.exists() ? f.length() : 0)) {
			throw new Fail(UPLOAD_REFUSED);
		}
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			out.setLength(offset);
			out.seek(offset);
			out.write(req.body);
		}
		return ok(",\"size\":" + f.length());
	}

	/**
	 * The remote app that opens the file: option efs.open.<extension> of gateway.properties names
	 * a resource id of resources.xml.
	 */
	private String open(File f) throws Fail {
		String name = f.getName();
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
		String rcId = gw.options.getProperty("efs.open." + ext);
		if (f.isDirectory() || rcId == null) {
			throw new Fail(UNKNOWN);
		}
		try {
			org.w3c.dom.NodeList rcs = GatewayServer.parseXml(new File(gw.dataDir, "resources.xml")).getElementsByTagName("Rc");
			for (int i = 0; i < rcs.getLength(); i++) {
				org.w3c.dom.Element rc = (org.w3c.dom.Element) rcs.item(i);
				if (rcId.equals(rc.getAttribute("id"))) {
					return ok(",\"id\":" + Integer.parseInt(rcId) + ",\"name\":" + GatewayServer.jsonStr(rc.getAttribute("name")));
				}
			}
		} catch (Exception e) {
			throw new Fail(UNKNOWN);
		}
		throw new Fail(UNKNOWN);
	}

	static void copyTree(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			File[] entries = src.listFiles();
			for (File f : entries == null ? new File[0] : entries) {
				copyTree(f, new File(dst, f.getName()));
			}
		} else {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static boolean deleteTree(File f) {
		File[] entries = f.listFiles();
		for (File e : entries == null ? new File[0] : entries) {
			deleteTree(e);
		}
		return f.delete();
	}
}
