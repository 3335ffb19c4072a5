/*
 * Reports whether the device's data partition has more free bytes than a required amount, and
 * answers false on any error.
 */
package com.solvador.r2client.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class DiskSpaceUtil {
    public static boolean hasEnoughSpace(long requiredSpace, boolean printFlag){
        boolean hasEnoughSpace = false;

        try {
            File dataDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getPath());
            // Both factors are widened to long before multiplying, so large partitions do not
            // overflow int.
            long availableSpace = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();

            // The test is strict, so free space exactly equal to requiredSpace gives false.
            if( availableSpace > requiredSpace){
                hasEnoughSpace = true;
            }
        }
        catch( Exception e ){
            e.printStackTrace();
        }

        return hasEnoughSpace;
    }

}
