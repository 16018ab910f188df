package com.zenrimex.input;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.util.AppUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Sends six-byte volume packets: byte 0 is the fixed header 0x22, byte 1 the command, bytes 2 to 5
 * the float payload used only by setVolume. start/stop play the remote desktop's audio stream.
 */
public class AudioStreamer {


    static final byte GET_VOLUME = 0;
    static final byte SET_VOLUME = 1;

    // the remote desktop's audio: 16-bit mono PCM at 44100 Hz, the format MicrophoneService sends
    // the other way, on a port of its own (the video takes 28455)
    static final int AUDIO_PORT = 28461;
    static final int SAMPLE_RATE = 44100;

    private byte[] data = new byte[6];

    private volatile boolean playing = false;
    private volatile DatagramSocket audioSocket;


    public AudioStreamer() {
        for (int i = 0; i < 6; i++)
            data[i] = 0x00;
        data[0] = 0x22;
    }


    public float getVolume() {
        float volume = -1;
        data[1] = GET_VOLUME;

        // The reply must be exactly four bytes, decoded as a float by AppUtils.readFloat.
        byte[] bvolume = new byte[4];
        try {
            NetworkConnection connection = ConnectionMaintainService.Companion.getCurrentConnection();
            if (connection != null) {
                connection.write(data);
                if (connection.readAvailable(bvolume) > 0) {
                    volume = AppUtils.readFloat(bvolume, 0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e("ass111", "getVolume: " + volume);

        // Returns -1 when the send fails or nothing is received, so callers must treat negative
        // values as failure.
        return volume;
    }

    public void setVolume(float volume) {
        data[1] = SET_VOLUME;

        int intVolume = Float.floatToIntBits(volume);

        // Writes the four bytes of the float's bit pattern into bytes 2 to 5; getVolume later
        // sends these stale bytes unchanged.
        AppUtils.writeInt(intVolume, data, 2);
        try {
            NetworkConnection connection = ConnectionMaintainService.Companion.getCurrentConnection();
            if (connection != null) {
                connection.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the audio datagrams on UDP port 28461 on a thread of its own and plays them until
     * stop is called.
     */
    public void start(Context context) {
        if (playing) return;
        playing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(AUDIO_PORT));
                    audioSocket = socket;
                    track.play();
                    byte[] buffer = new byte[socket.getReceiveBufferSize()];
                    // stop closes the socket, so a blocked receive throws and ends the loop
                    while (playing) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        track.write(buffer, 0, packet.getLength());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) socket.close();
                    audioSocket = null;
                    if (track.getState() == AudioTrack.STATE_INITIALIZED) track.stop();
                    track.release();
                }
            }
        }).start();
    }

    public void stop() {
        playing = false;
        DatagramSocket socket = audioSocket;
        if (socket != null) socket.close();
    }
}
