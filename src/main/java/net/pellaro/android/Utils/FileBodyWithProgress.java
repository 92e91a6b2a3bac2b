/*
 * Sends a file as a multipart body part and reports upload progress while writing it. writeTo
 * copies the file to the output stream in 4096-byte chunks. After each chunk it builds a
 * FileUploadProgressEvent holding the file's absolute path and a whole-number percent, and passes
 * it to each listener in listenerList in order of registration. Listeners are added and removed
 * through the public methods, and they are called on whichever thread runs writeTo.
 */
package net.pellaro.android.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyWithProgress extends FileBody{

    protected Vector<IFileUploadProgressEventListener> listenerList = new Vector<IFileUploadProgressEventListener>();

    public FileBodyWithProgress(final File file, final String mimeType) {
        super(file, mimeType);
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        final InputStream in = new FileInputStream(getFile());
        // For a freshly opened FileInputStream, available() reports the file's remaining byte
        // count, so this is taken as the total size. Each later available() gives the bytes still
        // unread.
        final Float totalAvailable = new Float(in.available());
        float remainingAvailable = 0;
        Float percentComplete = 0F;
        try {
            final byte[] tmp = new byte[4096];
            int l;
            final float totalReferrence = totalAvailable.floatValue();
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);

                remainingAvailable = in.available();
                // Example: for a 10000-byte file, after the first chunk 5904 bytes remain, so the
                // percent is (10000-5904)/10000*100 = 40.96, and intValue truncates it to 40. An
                // empty file never enters the loop, so nothing is divided by zero.
                percentComplete = ((totalReferrence - remainingAvailable)/totalReferrence)*100;
                FileUploadProgressEvent evt = new FileUploadProgressEvent(this);
                evt.setFilePath(getFile().getAbsolutePath());
                evt.setPercentComplete(percentComplete.intValue());
                fireFileUploadProgressEvent(evt);
            }
            // Only the input stream is closed here. The output stream is flushed and left open for
            // the caller.
            out.flush();
        } finally {
            in.close();
        }
    }

    public void addFileUploadProgressEventListener(IFileUploadProgressEventListener listener) {
        listenerList.add(listener);
    }

    public void removeFileUploadProgressEventListener(IFileUploadProgressEventListener listener) {
        listenerList.remove(listener);
    }

    private void fireFileUploadProgressEvent(FileUploadProgressEvent evt) {
        //Create an Iterator and get its values.
        Iterator<IFileUploadProgressEventListener> it = listenerList.iterator();

        while (it.hasNext()) {
            it.next().fileUploadProgressUpdate(evt);
        }
    }

    public interface IFileUploadProgressEventListener extends EventListener {
        public void fileUploadProgressUpdate(FileUploadProgressEvent evt);
    }

    /**
     * A non-static inner class, so every event needs an enclosing FileBodyWithProgress, which
     * writeTo also passes as the source.
     */
    public class FileUploadProgressEvent extends EventObject {
        private String filePath;
        private int percentComplete;

        public FileUploadProgressEvent(Object source) {
            super(source);
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(final String filePath) {
            this.filePath = filePath;
        }

        public int getPercentComplete() {
            return percentComplete;
        }

        public void setPercentComplete(final int percentComplete) {
            this.percentComplete = percentComplete;
        }
    }
}
