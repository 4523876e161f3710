/*
 * A lazily created single instance that checks whether a URL-addressed resource exists by trying
 * to open a stream to it and then closing that stream.
 */
package com.norrino.common;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public class FilePlugin {
    static FilePlugin instance;

    public static FilePlugin getInstance(){
        if (instance == null)
            instance = new FilePlugin();
        return instance;
    }
    private FilePlugin(){
    }

    public boolean Exists(String path){
        InputStream inputStream = null;
        try {
            URL url = new URL(path);
            // Opening the stream is the existence test. A missing file raises
            // FileNotFoundException and maps to false, and any other failure, such as a malformed
            // URL or an I/O error, is logged and also yields false.
            inputStream = url.openStream();
            return inputStream != null;
        }
        catch (FileNotFoundException e){
            return false;
        }
        catch (Exception e){
            Log.e("Vito", e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (Exception e) {
            }
        }
    }
}
