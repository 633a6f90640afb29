package com.lanteno.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Packs a folder tree into a ZIP file and unpacks it again.
 */
public class ZipUtil {

    /**
     * Every file and subfolder under the folder, named relative to the folder; subfolder names end in "/".
     */
    public static void zipDirectory(File folder, File zipFile) throws IOException {
        Collection<File> files = FileUtils.listFilesAndDirs(folder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        files.remove(folder);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                String name = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new ZipEntry(file.isDirectory() ? name + "/" : name));
                if (file.isFile()) {
                    FileUtils.copyFile(file, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Rebuilds the tree in the target folder; an entry naming a place outside it is refused.
     */
    public static void unzipDirectory(String zipPath, String targetFolderPath) throws IOException {
        File targetFolder = new File(targetFolderPath).getCanonicalFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(targetFolder, entry.getName()).getCanonicalFile();
                if (!file.toPath().startsWith(targetFolder.toPath())) {
                    throw new IOException("ZIP entry outside of target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(file);
                } else {
                    FileUtils.copyToFile(in, file);
                }
            }
        }
    }
}
