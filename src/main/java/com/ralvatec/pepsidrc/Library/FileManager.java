/*
 * Writes, reads and deletes text files under Support.rootDirectory, joining that root, a relative
 * folder path and a file name. Failures are logged rather than thrown, so callers get an empty
 * string from Read or false from Delete instead.
 */
package com.ralvatec.pepsidrc.Library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class FileManager {

    /**
     * Missing folders are created first. An existing file is overwritten from the start, and the
     * text is encoded with the platform default charset.
     */
    public static void Write(String fileName, String filePath, String data){
        try {
            File root = new File (Support.rootDirectory + filePath);
            if (!root.exists()) {
                root.mkdirs();
            }
            File  file = new File (root, fileName);
            file.createNewFile();
            FileOutputStream fileOutput = new FileOutputStream(file);
            OutputStreamWriter fileOutStream = new OutputStreamWriter(fileOutput);
            fileOutStream.append(data);
            fileOutStream.close();
            fileOutput.flush();
            fileOutput.close();
        } catch (Exception e) {
            Support.Log("Failed to Write File: ", e.toString());
        }
    }

    /**
     * Each line is followed by '\n', so the result ends in a newline even when the file does not.
     * A missing file gives "".
     */
    public static String Read(String fileName, String filePath){
        StringBuilder text = new StringBuilder();
        try {
            File file = new File (Support.rootDirectory + filePath, fileName);
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                reader.close();
            }
        } catch (Exception e) {
            Support.Log("Failed to Read File: ", e.toString());
        }
        return text.toString();
    }

    /**
     * Returns true only when the file existed and File.delete succeeded.
     */
    public static boolean Delete(String fileName, String filePath) {
        boolean deleted = false;
        try {
            File file = new File (Support.rootDirectory + filePath, fileName);
            if (file.exists()) {
                if ( file.delete() ) {
                    deleted = true;
                }
            }
        } catch (Exception e) {
            Support.Log("File Deletion Failed: ", e.toString());
        }
        return deleted;
    }

}
