/*
 * Finds an image's pixel width and height by reading all its bytes, from the network or a local
 * file, into memory on a background thread. It then decodes them into a full bitmap. The size is
 * handed to the listener on the UI thread. Every failure on the way, whether opening, reading or
 * decoding, ends as the listener getting 0, 0.
 */
package com.quavivia.android.http.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDrawableUtils {

    /**
     * Downloads the whole image, or reads it from a file path, on a background thread and reports
     * its width and height. Any failure is reported as 0, 0.
     */
    public static void getImageWHByUrlOrFilePath(String url,
                                                 final IGetImageWHResultListener listener) {
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so
        // the listener is always called on the UI thread.
        new GetImageWHTask(url, listener).execute();
    }

    private static class GetImageWHTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written by doInBackground and read by onPostExecute; it stays null when nothing could be
         * decoded.
         */
        private Bitmap mResultBitmap = null;
        private String url;
        private IGetImageWHResultListener mIGetImageWHResultListener;

        public GetImageWHTask(String url,
                              IGetImageWHResultListener listener) {
            this.url = url;
            mIGetImageWHResultListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            BufferedOutputStream out = null;
            InputStream in = null;
            try {
                // As request type 1 does, a value not starting with "http" is a file path.
                if (url != null && !url.regionMatches(true, 0, "http", 0, 4)) {
                    in = new BufferedInputStream(new FileInputStream(url.replace("file://", "")), 2048);
                } else {
                    in = new BufferedInputStream(new URL(url).openStream(), 2048);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] data;
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, 2048);
            try {
                // When in is null, copy writes nothing and dataStream stays empty.
                copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // Closing the stream frees its connection or file handle.
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The buffered stream can still hold up to 2048 bytes; without this flush,
                // toByteArray would miss the tail of the image.
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            data = dataStream.toByteArray();
            // decodeByteArray returns null for empty or undecodable bytes. onPostExecute turns
            // that null into 0, 0.
            mResultBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            data = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no listener the measured size is dropped.
            if (mIGetImageWHResultListener == null) {
                return;
            }
            if (mResultBitmap != null) {
                mIGetImageWHResultListener.onGetImageWHResult(
                        mResultBitmap.getWidth(), mResultBitmap.getHeight());
            } else {
                mIGetImageWHResultListener.onGetImageWHResult(0, 0);
            }
        }

    }

    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        // A stream that failed to open writes nothing.
        if (in == null || out == null)
            return;
        byte[] buffer = new byte[4028];
        int bytesRead;
        // read returns -1 at end of stream, and each chunk is written with the count actually
        // read, so a short last chunk adds no stale bytes.
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }

    public interface IGetImageWHResultListener {
        void onGetImageWHResult(int width, int height);
    }
}
