/*
 * Copies an audio stream from a URL into a file on a background thread until the stream ends or
 * stopRecording is called. record starts a single-thread executor whose task picks the storage
 * path by SDK level. From Android Q it writes a MediaStore entry under Music/caucasusradio; on
 * earlier versions it writes a plain file in the caucasusradio folder on external storage and then
 * sends a media-scan broadcast. Both paths hand an output stream to audioWrite, and a shut-down
 * executor is the signal its copy loop checks to stop.
 */
package ru.alrania.caucasusradios.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRecorder {
    // Default values
    private Context context;
    /**
     * Volatile because the recording thread writes it while callers on other threads read it
     * through isRecording().
     */
    private volatile boolean isRecording = false;

    private String urlPath;
    private String recordedFileName;

    private ExecutorService executorService;

    /**
     * Leaves context, URL and file name null; the setters must fill them before record() is
     * called.
     */
    public AudioRecorder() {
    }

    public AudioRecorder(Context context, String urlPath, String recordedFileName) {
        this.context = context;
        this.urlPath = urlPath;
        this.recordedFileName = recordedFileName;
    }


    public void record() {

        // A new executor per call, shut down when its recording ends; calling record twice loses
        // the reference to the first, and stopRecording then stops only the newest.
        executorService = Executors.newSingleThreadExecutor();

        Runnable runnable = () -> {
            // Set it true
            isRecording = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // recordedFileName is used as given for the display name and the file name, so the
                // caller supplies any extension.
                createFileAndroidQ(recordedFileName);
            } else {

                createFileAndroid(recordedFileName);
            }
            // The stream ended, failed or was stopped: the recording is over.
            isRecording = false;
            executorService.shutdown();

        };
        executorService.execute(runnable);
    }



    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void createFileAndroidQ(String recordedFileName) {

        try {
            ContentResolver resolver = context.getContentResolver();
            // Register a new audio file in the Music folder
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, recordedFileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            // From Q on, files are written through MediaStore with a relative path rather than to
            // an absolute directory.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + "caucasusradio");
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            // A failed insert leaves uri null, and this throws NullPointerException before any
            // output stream is opened.
            Objects.requireNonNull(uri);
            OutputStream outputStream = resolver.openOutputStream(uri);

            audioWrite(urlPath, outputStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void createFileAndroid(String recordedFileName) {
        FileOutputStream fileOutputStream;

        try {
            // Создадим папку, если такой нет
            if (!new File(Environment.getExternalStorageDirectory() + File.separator + "caucasusradio").exists())
                new File(Environment.getExternalStorageDirectory() + File.separator + "caucasusradio").mkdirs();

            File outFile = new File(Environment.getExternalStorageDirectory() + File.separator + "caucasusradio", recordedFileName);

            fileOutputStream = new FileOutputStream(outFile);
            // Write to file.
            audioWrite(urlPath, fileOutputStream);
            // ПОСЛЕ ВЫХОДА ИЗ МЕТОДА ЗАПИСИ ФАЙЛ ПОЯВИТСЯ В БИБЛИОТЕКЕ МУЗЫКИ
            // Make it visible in a file manager
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // Sent only after audioWrite returns, so the media scanner indexes the finished file.
            scanFileIntent.setData(Uri.fromFile(outFile));
            context.sendBroadcast(scanFileIntent);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void audioWrite(String url, OutputStream fileOutputStream) {
        try {
            URL recordURL = new URL(url);
            InputStream inputStream = recordURL.openStream();

            // Cоздаем буфер на 4kB
            int buffSize = 4 * 1024;
            byte[] buff = new byte[buffSize];
            int len;

            // Пишем, пока поток не закончится или запись не остановят
            while ((len = inputStream.read(buff)) != -1) {

                // Checked after each read returns, so a stop takes effect only when the next chunk
                // arrives, and that chunk (up to 4096 bytes) is dropped. A live radio stream never
                // returns -1, so a stop or an I/O error is what ends the loop.
                if (executorService.isShutdown()) {
                    break;
                }

                fileOutputStream.write(buff, 0, len);
            }

            // Flush and close stream
            fileOutputStream.flush();
            fileOutputStream.close();
            inputStream.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a prior record() call, since executorService is only created there. The flag clears
     * at once, while the copy loop notices the shutdown on its next read and then closes the file.
     */
    public void stopRecording() {
        isRecording = false;
        executorService.shutdown();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Becomes true as the worker task begins and false once the copy returns.
     */
    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getRecordedFileName() {
        return recordedFileName;
    }

    public void setRecordedFileName(String recordedFileName) {
        this.recordedFileName = recordedFileName;
    }
}
