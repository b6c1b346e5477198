/*
 * Stand-in for the vendor helper tw.com.anythingbetter.io.GetFreeSpace, which can't be had.
 * Written from its callers (DfuController, XPro2Commands): the path of a writable folder of this
 * app with at least the asked number of free bytes, the external files folder first, then the
 * internal one; null when neither has the room.
 */
package tw.com.anythingbetter.io;

import android.content.Context;

import java.io.File;

public class GetFreeSpace {

    public static String getPath_with_EnoughSpace(long bytes, Context context) {
        if (context == null) {
            return null;
        }
        File[] candidates = new File[]{context.getExternalFilesDir(null), context.getFilesDir()};
        for (File folder : candidates) {
            if (folder == null) {
                continue;
            }
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (folder.isDirectory() && folder.canWrite() && folder.getUsableSpace() >= bytes) {
                return folder.getAbsolutePath();
            }
        }
        return null;
    }
}
