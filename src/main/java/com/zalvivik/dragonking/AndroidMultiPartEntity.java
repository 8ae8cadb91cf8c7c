/*
 * Reports upload progress for an Apache multipart entity. writeTo wraps the destination stream in
 * a CountingOutputStream that passes every byte through and, after each write, tells the
 * ProgressListener the running byte total. A new counter is created on each writeTo call, so the
 * total starts at zero each time.
 */
package com.zalvivik.dragonking;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class AndroidMultiPartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public AndroidMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public AndroidMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {

        super(mode);
        this.listener = listener;
    }

    public AndroidMultiPartEntity(final HttpMultipartMode mode, final String boundary,
                                  final Charset charset, ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener) {
            super(out);
            this.listener = listener;
            transferred = 0;
        }

        /**
         * Array writes go to the wrapped stream in one call instead of FilterOutputStream's
         * byte-by-byte default. For example, writes of 4096 and then 100 bytes report 4096 and
         * then 4196.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);

        }

        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;

            this.listener.transferred(this.transferred);

        }
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public interface ProgressListener {
        /**
         * Receives the cumulative byte count, not the size of the last write.
         */
        void transferred(long num);
    }

}
