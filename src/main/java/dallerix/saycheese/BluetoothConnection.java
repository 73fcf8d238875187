/*
 * Manages one RFCOMM link. It gets the link either by listening on a secure and an insecure server
 * socket or by dialing a chosen device, then exchanges length-prefixed frames over it.
 * AcceptThread and ConnectThread do the blocking accept and dial and hand their socket to
 * connected(), which cancels every other thread and starts ConnectedThread to read frames. The
 * thread fields and state are guarded by this object's monitor, and each state change and event is
 * posted to the Handler as a message whose what code gives its kind. Call start() to listen,
 * connect() to dial, write() once connected and stop() to tear everything down.
 */
package dallerix.saycheese;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import dallerix.saycheese_free.R;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class BluetoothConnection {

    /**
     * Fixed service UUIDs for the secure and insecure sockets; a peer must use the same UUID for
     * the socket type it dials.
     */
    private static final UUID secureUuid = UUID.fromString("07081218-1218-0422-1218-121804221218");
    private static final UUID insecureUuid = UUID.fromString("07081218-0422-1218-1218-042212181218");

    private final BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private AcceptThread secureAcceptThread;
    private AcceptThread insecureAcceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Current STATE_ value; every change goes through setState so the Handler is told.
     */
    private int state;

    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    private Context context;

    public BluetoothConnection(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.state = STATE_NONE;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Stores the new state and posts message 1 with it in arg1.
     */
    private synchronized void setState( int state ) {
        this.state = state;
        // state change
        handler.obtainMessage( 1, state, -1 ).sendToTarget();
    }

    /**
     * Posted from ConnectThread as message 6 when an outgoing socket fails to connect.
     */
    private void connectionFailed() {
        handler.obtainMessage( 6, -1, -1 ).sendToTarget();

    }

    /**
     * Posted from ConnectedThread as message 7 when reading ends for any reason.
     */
    private void connectionLost() {
        handler.obtainMessage( 7, -1, -1 ).sendToTarget();

    }

    public synchronized int getState() {
        return state;
    }


    /**
     * Asks the system to make this device discoverable for duration seconds, through an activity
     * result with request code 51. The context must be a CameraActivity or the cast throws. If the
     * adapter is already connectable and discoverable, only a toast is shown.
     */
    public void makeDiscoverable( int duration ) {
        if ( bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ) {
            Intent discoverableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE );
            discoverableIntent.putExtra( BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration );
            ( (CameraActivity) context ).startActivityForResult( discoverableIntent, 51 );
        } else
            Toast.makeText( context, R.string.ce_bt_discovering, Toast.LENGTH_SHORT ).show();
    }

    /**
     * The thread reference is copied under the lock and the write happens outside it, so a
     * blocking socket write never holds the monitor. When not connected, the data is dropped
     * silently.
     */
    public void write( int count, byte[] out ) {
        ConnectedThread r;
        synchronized ( this ) {
            if ( state != STATE_CONNECTED ) return;
            r = connectedThread;
        }
        r.writeFrame( count, out );
    }

    /**
     * Any earlier dial is cancelled only while still connecting, and an open link is closed first.
     * The accept threads keep listening, so an incoming socket can still reach connected() first.
     */
    public synchronized void connect( BluetoothDevice device, boolean secure ) {
        if ( state == STATE_CONNECTING ) {
            if ( connectThread != null ) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if ( connectedThread != null ) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread( device, secure );
        connectThread.start();
        setState( STATE_CONNECTING );
    }

    /**
     * Every other thread is cancelled first so only one link exists. Then the reader starts and
     * the peer's name is posted as message 4. Only after that does the state become
     * STATE_CONNECTED.
     */
    public synchronized void connected( BluetoothSocket socket, BluetoothDevice device, final String socketType ) {

        if ( connectThread != null ) {
            connectThread.cancel();
            connectThread = null;
        }

        if ( connectedThread != null ) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if ( secureAcceptThread != null ) {
            secureAcceptThread.cancel();
            secureAcceptThread = null;
        }

        if ( insecureAcceptThread != null ) {
            insecureAcceptThread.cancel();
            insecureAcceptThread = null;
        }

        connectedThread = new ConnectedThread( socket, socketType );
        connectedThread.start();

        // report the connected device's name
        Message msg = handler.obtainMessage( 4 );
        Bundle bundle = new Bundle();
        bundle.putString( "device_name", device.getName() );
        msg.setData( bundle );
        handler.sendMessage( msg );

        setState( STATE_CONNECTED );
    }

    /**
     * STATE_LISTEN is set before the accept threads run, so a socket they accept is taken rather
     * than closed. Each accept thread is created only if missing, so a second start() keeps the
     * existing listeners.
     */
    public synchronized void start() {
        if ( connectThread != null ) {
            connectThread.cancel();
            connectThread = null;
        }

        if ( connectedThread != null ) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState( STATE_LISTEN );

        if ( secureAcceptThread == null ) {
            secureAcceptThread = new AcceptThread( true );
            secureAcceptThread.start();
        }

        if ( insecureAcceptThread == null ) {
            // The insecure listener is created only above API level 8, but AcceptThread opens the
            // insecure socket only from level 10, so on level 9 that thread exits at once.
            if ( Build.VERSION.SDK_INT > 8 ) {
                insecureAcceptThread = new AcceptThread( false );
                insecureAcceptThread.start();
            }
        }
    }

    /**
     * Closing the threads' sockets unblocks any of them waiting in accept, connect or read.
     */
    public synchronized void stop() {

        if ( connectThread != null ) {
            connectThread.cancel();
            connectThread = null;
        }

        if ( connectedThread != null ) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if ( secureAcceptThread != null ) {
            secureAcceptThread.cancel();
            secureAcceptThread = null;
        }

        if ( insecureAcceptThread != null ) {
            insecureAcceptThread.cancel();
            insecureAcceptThread = null;
        }
        setState( STATE_NONE );
    }

    /**
     * Waits on one server socket, secure or insecure, and hands accepted sockets to connected()
     * while listening or connecting.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;
        private String socketType;

        public AcceptThread( boolean secure ) {
            BluetoothServerSocket tmp = null;
            socketType = secure ? "Secure" : "Insecure";

            // If opening fails, or the insecure kind is asked for below API 10, serverSocket stays
            // null and run() returns at once.
            try {
                if ( secure )
                    tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord( "SayCheeseBluetoothSecure", secureUuid );
                else if ( Build.VERSION.SDK_INT >= 10 )
                    tmp = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord( "SayCheeseBluetoothInsecure", insecureUuid );
            } catch ( IOException e ) {
            }
            serverSocket = tmp;
        }

        public void run() {
            if ( serverSocket == null )
                return;

            setName( "AcceptThread" + socketType );

            BluetoothSocket socket = null;

            // Read without the lock; once connected() sets STATE_CONNECTED, the loop ends after
            // the current pass.
            while ( state != STATE_CONNECTED ) {
                try {

                    // Blocks until a peer connects; cancel() closes the server socket, which makes
                    // accept throw and ends the loop at the break.
                    socket = serverSocket.accept();

                } catch ( IOException e ) {
                    break;
                }

                if ( socket != null ) {
                    // Locked so the state cannot change between the check and the hand-off.
                    synchronized ( BluetoothConnection.this ) {
                        switch ( state ) {
                        case STATE_LISTEN:
                        case STATE_CONNECTING:
                            BluetoothConnection.this.connected( socket, socket.getRemoteDevice(), socketType );
                            break;
                        // A socket that arrives when none is wanted is closed, and the loop goes
                        // back to accepting.
                        case STATE_NONE:
                        case STATE_CONNECTED:
                            try {
                                socket.close();
                            } catch ( IOException e ) {
                            }
                            break;
                        }
                    }
                }
            }
        }

        public void cancel() {
            try {
                if ( serverSocket != null )
                    serverSocket.close();
            } catch ( IOException e ) {
            }
        }
    }

    private class ConnectThread extends Thread {

        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private String socketType;

        public ConnectThread( BluetoothDevice device, boolean secure ) {

            this.device = device;
            this.socketType = secure ? "Secure" : "Insecure";
            BluetoothSocket tmp = null;

            // If creation fails, or an insecure socket is asked for below API 10, socket stays
            // null.
            try {
                if ( secure )
                    tmp = device.createRfcommSocketToServiceRecord( secureUuid );
                else if ( Build.VERSION.SDK_INT >= 10 )
                    tmp = device.createInsecureRfcommSocketToServiceRecord( insecureUuid );

            } catch ( IOException e ) {
            }

            socket = tmp;
        }

        public void run() {

            setName( "ConnectThread" + socketType );

            // Discovery is cancelled first because an ongoing scan slows a connection attempt.
            bluetoothAdapter.cancelDiscovery();

            try {
                // Blocks until connected or failed; cancel() closing the socket also lands in the
                // catch.
                socket.connect();
            } catch ( IOException e ) {
                try {
                    socket.close();
                } catch ( IOException e2 ) {
                }

                connectionFailed();
                return;
            }

            // The field is cleared before connected() runs, so connected() does not cancel this
            // thread and close the socket it is taking over.
            synchronized ( BluetoothConnection.this ) {
                connectThread = null;
            }

            connected( socket, device, socketType );
        }

        public void cancel() {
            try {
                socket.close();
            } catch ( IOException e ) {
            }
        }
    }

    /**
     * Owns the live socket. run() reads frames on this thread, while writeFrame() runs on
     * whichever thread calls write().
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        /**
         * Scratch space for the 4-byte length header that writeFrame fills through byteBuffer.
         */
        private byte[] headerBuffer = new byte[4];
        private ByteBuffer byteBuffer;

        public ConnectedThread( BluetoothSocket socket, String socketType ) {

            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch ( IOException e ) {
            }

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
            byteBuffer = ByteBuffer.allocateDirect( 4 );
        }

        /**
         * Decodes a big-endian 32-bit length, the byte order ByteBuffer.putInt uses in writeFrame;
         * bytes 00 00 01 00 give 256.
         */
        private int bytesToInt( byte[] buffer ) {
            return ( ( buffer[0] & 0xff ) << 24 ) + ( ( buffer[1] & 0xff ) << 16 ) + ( ( buffer[2] & 0xff ) << 8 ) + ( ( buffer[3] & 0xff ) << 0 );
        }

        @Override
        public void run() {

            int bytes;
            int count;
            byte[] buffer;

            byte[] frameHeader = new byte[4];
            byte[] bufferPacket;

            final int BUFFER_SIZE = 1024;

            buffer = new byte[BUFFER_SIZE];
            // Frame assembly buffer of 2 MiB (2097152 bytes); longer frames are refused below.
            bufferPacket = new byte[2097152];


            while ( true ) {
                try {


                    // One byte is read first so an ended stream returns -1, which becomes an
                    // EOFException and ends the thread.
                    if ( inputStream.read( frameHeader, 0, 1 ) != -1 ) {
                        // The rest of the header may come in later reads. readFully waits for it,
                        // and throws EOFException if the stream ends first.
                        new DataInputStream( inputStream ).readFully( frameHeader, 1, 3 );
                        int cnt = 0;
                        count = bytesToInt( frameHeader );

                        // A length above the buffer would overflow the arraycopy, so it is
                        // reported as a lost connection instead.
                        if ( count > bufferPacket.length )
                            throw new IOException( "Frame length exceeds packet buffer: " + count );

                        int size = count;
                        while ( true ) {

                            // When under 1024 bytes remain, only that many are asked for so the
                            // next frame's header is not consumed; otherwise a full 1024-byte
                            // chunk is asked for. For count 2500 the reads ask for 1024, 1024 and
                            // then 452, and short reads simply loop again.
                            if ( size > 0 && size < buffer.length ) {
                                bytes = inputStream.read( buffer, 0, size );
                            } else {
                                bytes = inputStream.read( buffer );
                            }

                            // a picture is arriving
                            if ( buffer[0] == 2 && buffer[1] == 1 )
                                handler.obtainMessage( 15, R.string.camera_receive_picture, -1 ).sendToTarget();

                            // Each chunk is appended at offset cnt, and the loop continues while
                            // fewer than count bytes have arrived.
                            if ( bytes != -1 ) {
                                System.arraycopy( buffer, 0, bufferPacket, cnt, bytes );
                                cnt += bytes;
                                size -= bytes;
                                if ( cnt < count )
                                    continue;
                            }
                            // A frame cut short by end of stream leaves cnt below count and is
                            // dropped without a message.
                            if ( cnt == count ) {
                                // Copied out because bufferPacket is reused for the next frame
                                // while the Handler still holds this one.
                                byte[] result = new byte[count];
                                System.arraycopy( bufferPacket, 0, result, 0, count );
                                // complete frame received
                                handler.obtainMessage( 2, result ).sendToTarget();
                            }
                            break;
                        }
                    } else
                        throw new EOFException();

                } catch ( IOException e ) {
                    // Any read failure, including cancel() closing the socket or the peer ending
                    // the stream, is reported as message 7 and ends the thread.
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * When count is positive, writes a big-endian length header, then the whole bytes array,
         * then posts message 3 with that array; count 256 goes out as 00 00 01 00. An IOException
         * is swallowed, so a failed write posts no message 3.
         */
        public void writeFrame( int count, byte[] bytes ) {
            try {
                // length header, sent only for a positive count
                if ( count > 0 ) {
                    // clear, putInt and flip reset the reused 4-byte buffer, fill it and make it
                    // readable from position 0, so get copies all four bytes.
                    byteBuffer.clear();
                    byteBuffer.putInt( count );
                    byteBuffer.flip();
                    byteBuffer.get( headerBuffer );
                    outputStream.write( headerBuffer );
                }

                outputStream.write( bytes );

                // data written
                handler.obtainMessage( 3, -1, -1, bytes ).sendToTarget();
            } catch ( IOException e ) {
            }
        }

        /**
         * Closing the socket unblocks the read in run(), which then posts message 7 and ends the
         * thread.
         */
        public void cancel() {
            try {
                socket.close();
            } catch ( IOException e ) {
            }
        }
    }
}
