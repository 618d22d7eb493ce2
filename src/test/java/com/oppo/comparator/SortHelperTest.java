/*
 * Sorts five entries in a temporary folder, two folders and three files with distinct sizes and
 * modification times, under every order from FILE_NAME_ORDER to FILE_TIME_REVERSE_ORDER. Each
 * result's names are compared to one expected string per order. Because expected is indexed by the
 * order value, the order constants must be consecutive and start at 0.
 */
package com.oppo.comparator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

public class SortHelperTest {
    /**
     * A negative size makes a directory instead of a file; after the last-modified time is set,
     * the path is wrapped in a FileWrapper, which the loop below reads as a File.
     */
    private static FileWrapper file(File dir, String name, int size, long modifiedMs) throws IOException {
        File file = new File(dir, name);
        if (size < 0) {
            file.mkdir();
        } else {
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[size]);
            out.close();
        }
        file.setLastModified(modifiedMs);
        return new FileWrapper(0, file.getPath(), null);
    }

    @Test
    public void sortsByEachOrderWithFoldersFirst() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        ArrayList<FileWrapper> input = new ArrayList<FileWrapper>();
        // Files get sizes 100, 200 and 300 and times 1000000 to 3000000 ms; folders get 5000000
        // and 6000000 ms.
        input.add(file(dir, "b9.png", 100, 2000000L));
        input.add(file(dir, "Zeta", -1, 6000000L));
        input.add(file(dir, "a.mp4", 200, 3000000L));
        input.add(file(dir, "alpha", -1, 5000000L));
        input.add(file(dir, "b10.jpg", 300, 1000000L));
        String[] expected = {
                "alpha,Zeta,a.mp4,b9.png,b10.jpg", // name (numbers by value)
                "Zeta,alpha,b10.jpg,b9.png,a.mp4", // name reverse
                "alpha,Zeta,b10.jpg,a.mp4,b9.png", // type: folders by name, files by extension
                "Zeta,alpha,b9.png,a.mp4,b10.jpg", // type reverse
                "Zeta,alpha,b9.png,a.mp4,b10.jpg", // size: folders count as 0 and keep their order
                "Zeta,alpha,b10.jpg,a.mp4,b9.png", // size reverse
                "Zeta,alpha,b9.png,a.mp4,b10.jpg", // size with folder contents
                "alpha,Zeta,b10.jpg,a.mp4,b9.png", // size reverse with folder contents: folders by name
                "alpha,Zeta,b10.jpg,b9.png,a.mp4", // time
                "Zeta,alpha,a.mp4,b9.png,b10.jpg"}; // time reverse
        for (int order = SortHelper.FILE_NAME_ORDER; order <= SortHelper.FILE_TIME_REVERSE_ORDER; order++) {
            // A fresh copy for each order, so every sort starts from the input order; the size
            // orders keep Zeta before alpha because of it.
            ArrayList<FileWrapper> files = new ArrayList<FileWrapper>(input);
            SortHelper.sortFiles(files, order);
            StringBuilder names = new StringBuilder();
            for (File file : files) {
                names.append(names.length() == 0 ? "" : ",").append(file.getName());
            }
            // The message names the order that failed.
            assertEquals("order " + order, expected[order], names.toString());
        }
    }
}
