// Stand-in for the vendor serial-port library: opens the device path (a tty or a pty) for reading and
// writing. The baud rate is only kept; it is not applied to the line.
package com.core.serialport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class SerialPort {
    private final FileChannel channel;
    // A FileChannel serializes read and write, so a read blocked for input would hold every write.
    private final FileChannel writeChannel;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final int baudrate;

    public SerialPort(String path, int baudrate, int flags) throws IOException {
        this.channel = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
        this.writeChannel = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE);
        this.inputStream = Channels.newInputStream(channel);
        this.outputStream = Channels.newOutputStream(writeChannel);
        this.baudrate = baudrate;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public int getBaudrate() {
        return baudrate;
    }

    // Closing wakes a read blocked in another thread (it fails with an IOException).
    public void close() {
        try {
            channel.close();
            writeChannel.close();
        } catch (IOException ignored) {
        }
    }
}
