/*
 * Copies one file from the root of the app's bundled assets into a directory on disk, and reports
 * the outcome as an int code instead of throwing. The asset manager fetched during the name lookup
 * is kept in a field, and the copy step later reuses it to open the asset. Bytes go first into a
 * ".tmp" sibling of the target, which is renamed to the final name only after the whole stream has
 * been read.
 */
package com.jieli.audio.base;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class JL_Assets {
    private Context mContext = null;
    /**
     * Set inside copyFileToDest during the lookup and reused there to open the asset. It stays
     * null until a call gets past the context check.
     */
    private AssetManager assetManager;

    public JL_Assets(Context appContext) {
        mContext = appContext;
    }

    /**
     * Returns 0 on success, 102 with no context, 110 if the asset is not at the assets root, 111
     * on a directory, temp-file, copy or rename failure.
     */
    public int copyFileToDest(String assetsFileName, String outDir) {
        int err = 0;
        boolean bFileFound;

        if (mContext == null) {
            return 102;
        }

        bFileFound = false;
        try {
            assetManager = mContext.getAssets();
            // list("") returns only the top level of the assets, so a name with a folder part such
            // as "fonts/a.ttf" never matches and gives 110. A listing exception is printed and
            // treated as not found.
            String[] fileList = assetManager.list("");
            for (String file : fileList) {
                if (file.equals(assetsFileName)) {
                    bFileFound = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!bFileFound) {
            return 110;
        }

        File fileOutDir = new File(outDir);
        // mkdir creates only the last path element, so a missing parent directory also returns
        // 111.
        if (!fileOutDir.exists() && !fileOutDir.mkdir()) {
            return 111;
        }

        File fileOutTmp = new File(outDir + "/" + assetsFileName + ".tmp");
        // A leftover temp file must go, because the output stream below opens in append mode and
        // would otherwise add to old bytes.
        if (fileOutTmp.exists() && !fileOutTmp.delete()) {
            return 111;
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        byte[] data = new byte[1024];
        int read;
        boolean bTransOK = false;
        try {
            inputStream = assetManager.open(assetsFileName);
            outputStream = new FileOutputStream(fileOutTmp, true);
            while (true) {
                read = inputStream.read(data);
                if (read > 0) {
                    outputStream.write(data, 0, read);
                }
                // The loop ends on the first non-positive read, which is -1 at end of stream.
                if (read <= 0) {
                    break;
                }
            }
            bTransOK = true;
        } catch (Exception e) {
            e.printStackTrace();
            // The temp file is left behind on failure; the delete step above clears it on the next
            // call.
            err = 111;
        }

        if (bTransOK) {
            // 完成后重命名文件名。
            try {
                File fileOut = new File(outDir + "/" + assetsFileName);
                if (!fileOutTmp.renameTo(fileOut)) {
                    err = 111;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return err;
    }
}
