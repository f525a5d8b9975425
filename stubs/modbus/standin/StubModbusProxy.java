package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the telecom Modbus/TCP proxy that the app's Modbus slave (ChtModBus) connects to.
 * A TCP server on 127.0.0.1 takes the app's connection, reads its "+register:<id>;" text, then acts
 * as the Modbus master: it sends FC03/FC04 read requests with an MBAP header and decodes the
 * replies (registers as big-endian u16, floats as two word-swapped registers). It can also send the
 * proxy's FC F0 error frame carrying a u32 code, or drop the connection.
 */
public class StubModbusProxy implements Closeable {
    public static final int READ_HOLDING = 0x03;
    public static final int READ_INPUT = 0x04;
    public static final int ERROR = 0xF0;

    private final ServerSocket server;
    private Socket client;
    private int transaction;

    /** Listens on 127.0.0.1:port; port 0 takes a free one. */
    public StubModbusProxy(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Waits up to ms for the app's next connection, then up to 5 s for its register text, and
     * returns the id it registered with; null when nobody connected in time.
     */
    public String awaitRegister(long ms) throws IOException {
        server.setSoTimeout((int) ms);
        Socket s;
        try {
            s = server.accept();
        } catch (SocketTimeoutException e) {
            return null;
        }
        drop();
        client = s;
        client.setSoTimeout(5000);
        InputStream in = client.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b = in.read(); b != ';'; b = in.read()) {
            if (b < 0) throw new IOException("closed before register");
            text.write(b);
        }
        String t = new String(text.toByteArray(), StandardCharsets.US_ASCII);
        if (!t.startsWith("+register:")) throw new IOException("not a register message: " + t);
        return t.substring("+register:".length());
    }

    /**
     * Sends one read request (function 3 or 4) for count registers from start, on unit 1, and
     * returns the registers of the reply as unsigned 16-bit values.
     */
    public int[] read(int function, int start, int count) throws IOException {
        int id = ++transaction & 0xFFFF;
        ByteBuffer req = ByteBuffer.allocate(12);
        req.putShort((short) id).putShort((short) 0).putShort((short) 6)
                .put((byte) 1).put((byte) function).putShort((short) start).putShort((short) count);
        OutputStream out = client.getOutputStream();
        out.write(req.array());
        out.flush();

        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] head = new byte[9];
        in.readFully(head);
        ByteBuffer h = ByteBuffer.wrap(head);
        int gotId = h.getShort() & 0xFFFF, protocol = h.getShort(), length = h.getShort() & 0xFFFF;
        int unit = h.get(), fc = h.get() & 0xFF, bytes = h.get() & 0xFF;
        if (gotId != id || protocol != 0 || unit != 1 || fc != function || length != bytes + 3)
            throw new IOException(String.format("bad reply header: id %d protocol %d length %d unit %d fc %d bytes %d",
                    gotId, protocol, length, unit, fc, bytes));
        byte[] data = new byte[bytes];
        in.readFully(data);
        int[] registers = new int[bytes / 2];
        for (int i = 0; i < registers.length; i++)
            registers[i] = ((data[2 * i] & 0xFF) << 8) | (data[2 * i + 1] & 0xFF);
        return registers;
    }

    /** A float sent word-swapped: the register holding the low word comes first. */
    public static float toFloat(int lowWord, int highWord) {
        return Float.intBitsToFloat((highWord << 16) | (lowWord & 0xFFFF));
    }

    /** Sends the proxy's error frame: function F0 with a u32 code at offset 8. */
    public void sendError(long code) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(12);
        frame.putShort((short) (++transaction & 0xFFFF)).putShort((short) 0).putShort((short) 6)
                .put((byte) 1).put((byte) ERROR).putInt((int) code);
        OutputStream out = client.getOutputStream();
        out.write(frame.array());
        out.flush();
    }

    /** Closes the app's current connection, as a proxy that lost it would. */
    public void drop() throws IOException {
        if (client != null) client.close();
        client = null;
    }

    @Override
    public void close() throws IOException {
        drop();
        server.close();
    }
}
