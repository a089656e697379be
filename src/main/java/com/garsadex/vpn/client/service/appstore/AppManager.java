/*
 * Wraps PackageManager and PackageInstaller for the store screen. register() puts one receiver on
 * two filters: system package added and removed broadcasts go to the install listener, and this
 * class's install-status broadcast comes back from the installer after installApk commits a
 * session. When that status asks for user action, the receiver opens the system confirm screen, so
 * an install only reaches confirmation while some instance is registered. getSignature lets
 * AppListManager compare an installed package with the store's signature.
 */
package com.garsadex.vpn.client.service.appstore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Installed apps through the PackageManager: listing, launching, installing downloaded APKs and
 * telling the install listener of packages added or removed while registered.
 */
public class AppManager {
    private static final String TAG = "AppStore.AppManager";
    /**
     * Action of the status broadcast; installApk sends it only to this app's package, and
     * register() listens for it.
     */
    private static final String ACTION_INSTALL_STATUS = "com.garsadex.vpn.client.service.appstore.INSTALL_STATUS";
    private static final String EXTRA_STATUS_TOKEN = "com.garsadex.vpn.client.service.appstore.STATUS_TOKEN";
    /**
     * Made once per process from a random UUID; installApk attaches it to each status intent and
     * onBroadcast drops status broadcasts without it. Being static, a status sent for one instance
     * is accepted by any other.
     */
    private static final String STATUS_TOKEN = UUID.randomUUID().toString();

    private final Context context;
    private AppInstallListener installListener = null;
    /**
     * Set by register() and cleared by unregister(); the same object serves both filters, so one
     * unregisterReceiver call removes both.
     */
    private BroadcastReceiver receiver = null;

    public AppManager(Context context) {
        this.context = context;
    }

    public void setInstallListener(AppInstallListener listener) {
        this.installListener = listener;
    }

    /**
     * Listens for packages added and removed, and for the installer's request to confirm an install.
     */
    public void register() {
        // A second call before unregister() does nothing, so the receiver is never registered
        // twice.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                onBroadcast(intent);
            }
        };
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, and a filter with no data scheme would match
        // none of them.
        packageFilter.addDataScheme("package");
        context.registerReceiver(receiver, packageFilter);
        IntentFilter statusFilter = new IntentFilter(ACTION_INSTALL_STATUS);
        // RECEIVER_NOT_EXPORTED exists from API 33; there other apps cannot send to the status
        // receiver. The package filter takes only system broadcasts, so it is registered without
        // the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, statusFilter);
        }
    }

    public void unregister() {
        // Unregistering a receiver that was never registered throws, hence the null check.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if (ACTION_INSTALL_STATUS.equals(action)) {
            if (!STATUS_TOKEN.equals(intent.getStringExtra(EXTRA_STATUS_TOKEN))) {
                return;
            }
            // A missing status defaults to failure, so it is logged instead of ignored.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // Here the installer asks for confirmation: EXTRA_INTENT is the system confirm screen,
            // and the install continues only after the user accepts there.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // The context need not be an Activity, and starting an activity from any other
                    // context needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                Log.error(TAG, "install fail: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        } else if (installListener != null) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                installListener.onInstallComplete(intent.getDataString());
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                installListener.onAppRemoved(intent.getDataString());
            }
        }
    }

    /**
     * Whether the store should open on the all-apps tab: so it does while no app of the installed
     * tab exists.
     */
    public static boolean shouldShowAllApps(Context context) {
        // Builds a throwaway instance and runs the full launcher query on every call.
        return new AppManager(context).getInstalledApps().isEmpty();
    }

    /**
     * The apps the user installed that can be launched, except this one, sorted by label.
     */
    public List getInstalledApps() {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<InstalledApp> apps = new ArrayList<InstalledApp>();
        List<String> seen = new ArrayList<String>();
        // A package with several launcher activities appears once per activity; the seen list
        // keeps only the first, labelled with the application's label.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            String pkg = appInfo.packageName;
            // Updated system apps keep FLAG_SYSTEM, so they are left out too.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || pkg.equals(context.getPackageName()) || seen.contains(pkg)) {
                continue;
            }
            seen.add(pkg);
            apps.add(new InstalledApp(pkg, appInfo.loadLabel(pm).toString()));
        }
        // Collator follows the default locale, so labels a and B sort as a, B, not by code point,
        // where B comes first.
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<InstalledApp>() {
            @Override
            public int compare(InstalledApp a, InstalledApp b) {
                return collator.compare(a.label, b.label);
            }
        });
        return apps;
    }

    /**
     * Returns false when the package has no launcher activity.
     */
    public boolean launchApp(String packageName) {
        // Null also when the package is not installed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.error(TAG, "no launch intent: " + packageName);
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Hands the APK to the system installer, which asks the user to confirm. The file is copied
     * into the install session on a background thread.
     */
    public void installApk(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageInstaller.Session session = null;
                InputStream in = null;
                OutputStream out = null;
                // Set once commit returns; after that a failure no longer abandons the session.
                boolean committed = false;
                try {
                    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                    int sessionId = installer.createSession(
                            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                    session = installer.openSession(sessionId);
                    in = new FileInputStream(path);
                    // Length -1 tells the installer the size is unknown; the file is streamed in
                    // 64 KiB chunks until read returns 0 or -1.
                    out = session.openWrite("app.apk", 0, -1);
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                    // Flushes the written bytes to disk before commit reads them.
                    session.fsync(out);
                    out.close();
                    in.close();
                    Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName())
                            .putExtra(EXTRA_STATUS_TOKEN, STATUS_TOKEN);
                    // The installer fills in the status extras, so the intent must stay mutable.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    // sessionId as request code gives each install its own PendingIntent, so
                    // FLAG_UPDATE_CURRENT cannot replace another session's pending status extras.
                    session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags).getIntentSender());
                    committed = true;
                    session.close();
                } catch (Exception e) {
                    Log.error(TAG, "install " + path + " fail", e);
                    // A session that failed before commit is abandoned so it does not linger; a
                    // failure to abandon is ignored.
                    if (session != null && !committed) {
                        try {
                            session.abandon();
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    // Closes what an exception left open; close errors are swallowed so they do
                    // not hide the original failure.
                    closeQuietly(out);
                    closeQuietly(in);
                    closeQuietly(session);
                }
            }
        }, "ApkInstall").start();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lower-case hex SHA-256 of the package's signing certificate, or "" when it is not installed.
     */
    public String getSignature(String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // SHA-256 gives 32 bytes, so the result has 64 characters; b & 0xff turns byte -1 into
            // 255, written ff, and 10 is written 0a.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads an installed package's icon, unlike IconCache; an unknown package gives defaultIcon.
     */
    public static Drawable loadIcon(Context context, String packageName, Drawable defaultIcon) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultIcon;
        }
    }
}
