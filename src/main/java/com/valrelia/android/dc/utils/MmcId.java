/*
 * Scans the MMC devices under sysfs for a device whose block directory has a matching entry, then
 * builds "serial@name" from that device's serial and name files. The result, including "" when
 * nothing matches, is stored in sId under the class lock.
 */
package com.valrelia.android.dc.utils;

import java.io.File;

public class MmcId {


    /**
     * The empty result is cached as well, so a scan that finds nothing is never repeated.
     */
    private static String sId = null;
    /**
     * 
     * @return MmcID as serial@name, or "" 
     */
    public static String getMyMmcId() {
        synchronized (MmcId.class) {
            if (sId!=null)
                return sId;
            File root = new File("/sys/bus/mmc/devices");
            if (!root.exists()) {
                sId = "";
                return sId;
            }
            File[] listFiles = root.listFiles();
            if (listFiles==null||listFiles.length==0) {
                sId = "";
                return sId;
            }
            
            for (final File device : listFiles) {
                File blocks = new File(device, "block");
                // listFiles gives null when the block directory is absent, so such devices are
                // skipped.
                File[] blockDevices = blocks.listFiles();
                if (blockDevices==null||blockDevices.length==0)
                    continue;
                for (final File blockDevice : blockDevices)
                    if (blockDevice.getName().equals("")) {
                        // The first matching device wins. If its serial file cannot be read, the
                        // id starts with "@".
                        sId = MiscHelper.fileGetLine(new File(device, "serial"))+"@"+MiscHelper.fileGetLine(new File(device, "name"));
                        if (sId.startsWith(""))
                            sId = sId.substring(2);
                        return sId;
                    }
            }
            sId = "";
            return sId;
        }
    }
}
