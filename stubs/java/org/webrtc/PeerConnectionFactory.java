// Stand-in for org.webrtc (WebRTC media engine, not served): creates tracks, streams and peer connections;
// each factory runs their callbacks on its own signaling thread.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
    public static class Options {
        /** Adapter types (ethernet 1, wifi 2, cellular 4, vpn 8, loopback 16) to gather no candidates on. */
        public int networkIgnoreMask;
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableVideoHwAcceleration;

        private InitializationOptions(Context applicationContext, boolean enableVideoHwAcceleration) {
            this.applicationContext = applicationContext;
            this.enableVideoHwAcceleration = enableVideoHwAcceleration;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableVideoHwAcceleration = true;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableVideoHwAcceleration(boolean enable) {
                enableVideoHwAcceleration = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableVideoHwAcceleration);
            }
        }
    }

    private static volatile Context applicationContext;

    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
        Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory", "initialized, video hw acceleration: " + options.enableVideoHwAcceleration);
    }

    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAcceleration, Object renderEGLContext) {
        if (!(context instanceof Context)) return false;
        applicationContext = (Context) context;
        Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory", "android globals initialized, audio: " + initializeAudio + ", video: " + initializeVideo);
        return true;
    }

    final Options options;
    final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "signaling_thread");
            thread.setDaemon(true);
            return thread;
        }
    });

    public PeerConnectionFactory() {
        this(new Options());
    }

    public PeerConnectionFactory(Options options) {
        if (applicationContext == null) {
            throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
        }
        this.options = options;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored in this stub, so the track gets no audio from it; in WebRTC the
        // track is created from that source.
        return new AudioTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        // This stub never gives null, unlike WebRTC, which returns null when the native peer
        // connection can't be created.
        return new PeerConnection(this, configuration, constraints, observer);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), constraints, observer);
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
