/*
 * Wraps a stream so every read also feeds the given Checksum, and copies that checksum's value
 * into checksumValue once the running bytesRead total reaches threshold. Until then
 * getChecksumValue returns the value captured at construction.
 */
package app.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class ChecksumInputStream
    extends CheckedInputStream
{
    public long checksumValue;
    public long threshold;
    public long bytesRead;

    public ChecksumInputStream (final InputStream stream, final Checksum checksum, final long threshold)
    {
        super (stream, checksum);
        this.threshold = threshold;
        // Captured before any read, so getChecksumValue has a value while bytesRead is still below
        // threshold.
        this.checksumValue = getChecksum ().getValue ();
    }

    @Override public int read () throws IOException
    {
        final int bytes = super.read ();
        this.updateChecksum (bytes);
        return bytes;
    }

    @Override public int read (byte[] buffer, int offset, int length) throws IOException
    {
        final int bytes = super.read (buffer, offset, length);
        this.updateChecksum (bytes);
        return bytes;
    }

    public long getChecksumValue ()
    {
        return this.checksumValue;
    }

    private void updateChecksum (int bytes) throws IOException
    {
        bytesRead += bytes;
        // With threshold 100, two array reads returning 60 and 50 refresh checksumValue only on
        // the second call, since 110 >= 100. Every later call refreshes it again.
        if (bytesRead >= threshold)
        {
            // keep the latest checksum once the threshold has been reached
            checksumValue = getChecksum ().getValue ();
        }
    }
}
