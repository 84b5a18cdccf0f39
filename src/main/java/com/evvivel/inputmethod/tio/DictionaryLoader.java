/*
 * Worker thread that downloads a dictionary zip into the cache folder and unpacks it under the
 * app's files folder in "dic". It reports to the given handler by message, with a "progress"
 * double for each step and a "status" boolean at the end. setUrl must be called before start.
 * Another thread cancels by calling setState with STATE_DONE. The download loop and the unzip loop
 * both check the volatile mState, and on cancel or error only the subfolders the unzip created are
 * removed.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DictionaryLoader extends Thread{
    static final int STATE_DONE=0;
    static final int STATE_RUNNING=1;
    private Handler mHandler;
    private Context mContext;
    String mUrl;
    int total;
    /**
     * Volatile because setState writes it from another thread while the loops read it.
     */
    volatile int mState;
    DictionaryLoader(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }
    
    public void setUrl(String url){
        mUrl = url;
    }
    
    /**
     * When it finishes, it always sends MSG_INSTALL_COMPLETE with the result in "status".
     * MSG_INSTALL_START marks the start of unzipping, which only runs if the download succeeded and
     * was not cancelled.
     */
    public void run() {
        mState = STATE_RUNNING;
        boolean result = false;
        File compressed = downloadRemoteFile(mUrl, mContext.getCacheDir(), "temp_dict.zip");
        // Skips unzipping when the download failed or was cancelled while running.
        if (compressed != null && mState == STATE_RUNNING) {
            mHandler.sendMessage(mHandler.obtainMessage(TioIMESettings.MSG_INSTALL_START));
            result = decompressFile(compressed, mContext.getFilesDir() + File.separator + "dic");
        }
        // The temporary zip is removed after unzipping, after a failed unzip and after a cancelled
        // download.
        if (compressed != null && compressed.exists())
            compressed.delete();
        Message msg = mHandler.obtainMessage(TioIMESettings.MSG_INSTALL_COMPLETE);
        Bundle b = new Bundle();
        b.putBoolean("status", result);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    public void setState(int state) {
        mState = state;
    }

    public File downloadRemoteFile(final String url,
            final File downloadFolder, final String filename) {
        File file = null;
        Long filesize;
        InputStream is;
		FileOutputStream fos;
        try {
        	HttpClient client = new DefaultHttpClient();
    	    HttpGet conn = new HttpGet(mUrl);
    	    HttpResponse response = client.execute(conn);
    	    // An error status carries an error page, not the archive.
    	    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
    	        throw new IOException(response.getStatusLine().toString());
            // Content length of the response, used as the total for progress.
            filesize = response.getEntity().getContentLength();
            is = response.getEntity().getContent();

            file = new File(downloadFolder.getAbsolutePath()
                    + File.separator + filename);

            if (file.exists()) {
                file.delete();
            }

            fos = new FileOutputStream(file);
            byte[] buf = new byte[50 * 1024];
            int numread;
            int totalread = 0;
            int totalmark = 0;
            // Progress goes out about every tenth of the total. For example, with 1,000,000 bytes
            // the step is 100,000, and after two full 51,200-byte reads totalread is 102,400, so
            // 10.24% is sent.
            final double step = filesize / 10.0;
            while ((numread = is.read(buf)) > 0) {
                fos.write(buf, 0, numread);
                totalread += numread;
                if (totalread - totalmark > step) {
                    Message msg = mHandler.obtainMessage(TioIMESettings.MSG_DOWNLOAD_PROGRESS);
                    Bundle b = new Bundle();
                    b.putDouble("progress", ((float)totalread / filesize) * 100.0);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                    totalmark = totalread;
                }
                // Checked after each buffer is written, so a cancel leaves a partial file that run
                // then deletes without unzipping.
                if (mState != STATE_RUNNING) {
                    break;
                }
            }

            try {
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }
    
    public boolean decompressFile(final File sourceFile,
            final String targetFolder) {
        boolean result = false;
        // Names of subfolders that existed before unzipping, so clean removes only folders this
        // archive added.
        ArrayList<String> folders = new ArrayList<String>();
        File targetFolderObj = new File(targetFolder);
        try {
            if (!targetFolderObj.exists()) {
                targetFolderObj.mkdirs();
            }
            for (File file : targetFolderObj.listFiles()) {
                if (file.isDirectory()) {
                    folders.add(file.getName());
                }
            }

            byte[] buffer;
            int totalread = 0;
            ZipEntry ze;
            long filesize = sourceFile.length();
            FileOutputStream fos;
            BufferedOutputStream bos;
            FileInputStream fis = new FileInputStream(sourceFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            // Cancellation is checked before each entry, so a file already being written is
            // finished first.
            while ((ze = zis.getNextEntry()) != null && mState == STATE_RUNNING) {
                if (ze.isDirectory()) {
                    File dir = new File(targetFolderObj.getAbsolutePath()
                            + File.separator + ze.getName());
                    if (isInsideFolder(targetFolderObj, dir)) {
                        dir.mkdir();
                    }
                } else {
                    buffer = new byte[100 * 1024];
                    File outputFile = new File(
                            targetFolderObj.getAbsolutePath()
                            + File.separator + ze.getName());
                    if (!isInsideFolder(targetFolderObj, outputFile)) {
                        continue;
                    }
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    fos = new FileOutputStream(outputFile,
                            false);
                    bos = new BufferedOutputStream(fos,
                            buffer.length);
                    int size;
                    while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                    bos.flush();
                    bos.close();
                    // Progress compares compressed bytes against the archive length. For example,
                    // a 500,000-byte entry in a 2,000,000-byte archive gives 25%.
                    totalread += ze.getCompressedSize();
                    final Message msg = mHandler.obtainMessage(TioIMESettings.MSG_INSTALL_PROGRESS);
                    Bundle data = new Bundle();
                    data.putDouble("progress", ((float)totalread / filesize) * 100.0);
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                }
            }
            zis.close();
            fis.close();
            // A cancel during unzipping counts as failure and rolls back new folders.
            if (mState == STATE_RUNNING) {
                result = true;
            } else {
                clean(folders, targetFolderObj);
            }
        } catch (IOException e) {
            if (targetFolderObj != null)
                clean(folders, targetFolderObj);
            e.printStackTrace();
        }

        return result;
    }

    /* Archive entries must not resolve to a path outside the target folder */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve "..", and the trailing separator stops a sibling such as "dic2"
        // from matching "dic". For example, an entry "../x" resolves beside the target folder,
        // fails the check and is skipped.
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Only directories are removed; files written into the target root or into folders that
     * existed before stay.
     */
    private void clean(ArrayList<String> folders, File targetFolderObj) {
        for (File f : targetFolderObj.listFiles()) {
            if (f.isDirectory() && !folders.contains(f.getName())) {
                deleteRecursively(f);
            }
        }
    }

    /**
     * Children go first, because deleting a non-empty directory fails.
     */
    private void deleteRecursively(final File d) {
        for (File f : d.listFiles()) {
            if (f.isDirectory()) {
                deleteRecursively(f);
            } else {
                f.delete();
            }
        }
        d.delete();
    }
}
