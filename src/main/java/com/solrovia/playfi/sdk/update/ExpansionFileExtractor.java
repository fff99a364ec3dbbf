package com.solrovia.playfi.sdk.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Takes one update file out of the app's expansion file (an OBB, a zip archive).
 */
class ExpansionFileExtractor {

    /**
     * Copies the archive entry fileName of obbPath to outDir/newFileName. A missing archive or
     * entry is logged and nothing is written.
     */
    void extract(String obbPath, String outDir, String fileName, String newFileName) {
        try (ZipFile obb = new ZipFile(obbPath)) {
            ZipEntry entry = obb.getEntry(fileName);
            if (entry == null) {
                UpdateLog.error("PlayFiUpdateSDK::ExpansionFileExtractor", "No " + fileName + " in " + obbPath);
                return;
            }
            new File(outDir).mkdirs();
            try (InputStream in = obb.getInputStream(entry);
                 OutputStream out = new FileOutputStream(new File(outDir, newFileName))) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            UpdateLog.error("PlayFiUpdateSDK::ExpansionFileExtractor", "Extracting " + fileName + " from " + obbPath + " failed", e);
        }
    }
}
