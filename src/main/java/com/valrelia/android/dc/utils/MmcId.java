package com.valrelia.android.dc.utils;

import java.io.File;

public class MmcId {


    private static String sId = null;
    /**
     * 
     * @return MmcID as serial@name, or "" 
     */
    public static String getMyMmmcId() {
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
            
            for (final File d1 : listFiles) {
                File blocks = new File(d1, "block");
                File[] listFiles2 = blocks.listFiles();
                if (listFiles2==null||listFiles2.length==0)
                    continue;
                for (final File d2 : listFiles2)
                    if (d2.getName().equals("")) {
                        sId = MiscHelper.fileGetLine(new File(d1, "serial"))+"@"+MiscHelper.fileGetLine(new File(d1, "name"));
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
