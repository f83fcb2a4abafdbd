/*
 * Streams an HTTP response body into a local file. The content type is checked first, then the
 * size is reported and blocks are copied until the stream ends or the listener cancels. Nested
 * finally blocks close the streams, drop the connection, and remove an incomplete file.
 */
package com.valsavel.umamkhoir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a TransferListener.
 */
public final class FileFetcher {

    /**
     * Receives the size of a transfer and its progress.
     */
    public interface TransferListener {
        /**
         * Bytes read before each progress report.
         */
        int getBufferSize();

        /**
         * Returns true to cancel the transfer.
         */
        boolean onProgress(long bytesTransferred);

        /**
         * The content length of the response, 0 when the server does not tell it.
         */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends acceptHeader as the Accept header (when given) and refuses a response whose content
     * type is in unacceptableMimeTypes with an IOException. The body is copied to the file in
     * blocks of the listener's buffer size, with onProgress after each block. When onProgress
     * asks to cancel, or the transfer fails, the partial file is deleted; a cancelled download
     * returns normally.
     */
    public static void download(String uri, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // A null or empty header is not sent, so the server falls back to its default.
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            connection.connect();
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType;
                // Parameters are removed before the compare, so "audio/mpeg; charset=x" is matched
                // as "audio/mpeg".
                int separator = mimeType.indexOf(';');
                if (separator >= 0) {
                    mimeType = mimeType.substring(0, separator);
                }
                mimeType = mimeType.trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        // Thrown before the file is opened, so the target file is not touched. The
                        // outer finally still disconnects.
                        throw new IOException("Unacceptable content type " + mimeType + " from " + uri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown or does not fit in an int. Such
            // values reach the listener as 0.
            int contentLength = connection.getContentLength();
            listener.setTotalBytes(contentLength > 0 ? contentLength : 0);
            InputStream in = connection.getInputStream();
            boolean complete = false;
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    // The listener must return a positive size. With 0 the inner loop reads
                    // nothing and never sees the end of the stream.
                    byte[] buffer = new byte[listener.getBufferSize()];
                    long transferred = 0;
                    boolean cancelled = false;
                    boolean endOfStream = false;
                    while (!endOfStream && !cancelled) {
                        // The buffer is filled before it is written, so progress is reported once
                        // per buffer and not once per network read.
                        int filled = 0;
                        // Short network reads are gathered into one block. For example, with an
                        // 8192-byte buffer, reads of 1500, 4000 and 2692 bytes end in one write
                        // and one onProgress(8192).
                        while (filled < buffer.length) {
                            int count = in.read(buffer, filled, buffer.length - filled);
                            if (count < 0) {
                                endOfStream = true;
                                break;
                            }
                            filled += count;
                        }
                        // The last block may be partly filled. The read that returns -1 with
                        // nothing gathered causes no write and no progress call.
                        if (filled > 0) {
                            out.write(buffer, 0, filled);
                            transferred += filled;
                            cancelled = listener.onProgress(transferred);
                        }
                    }
                    // complete becomes true only when the stream ended without a cancel. An
                    // exception skips this line.
                    complete = !cancelled;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                // Runs on cancel and on any exception after the input stream opened, including a
                // failure to create the output file, so no partial file is left behind.
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
