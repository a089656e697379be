package com.garsadex.vpn.client.service.mdm.operation;

import android.os.Environment;
import android.os.StatFs;

/**
 * Total and free bytes of internal storage (the data partition) and of external storage, as
 * decimal strings. External values are "0" while no external storage is mounted.
 */
class CapacityHelper {

    String getInternalTotal() {
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
    }

    String getInternalAvailable() {
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
    }

    String getExternalTotal() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "0";
        }
        return String.valueOf(new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes());
    }

    String getExternalAvailable() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "0";
        }
        return String.valueOf(new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes());
    }
}
