/*
 * Wraps the output stream during writeTo, so each chunk the multipart body writes reports the
 * running byte total to the UploadProgressListener.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that tells its listener how many bytes have been written so far.
 */
public final class ProgressMultipartEntity extends MultipartEntity {
    public final UploadProgressListener listener;

    public ProgressMultipartEntity(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        super.writeTo(new FilterOutputStream(outStream) {
            private long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                listener.transferred(written += len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.transferred(++written);
            }
        });
    }
}
