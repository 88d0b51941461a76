// Stand-in for the native WebRTC engine of stream-webrtc-android, which cannot run in Robolectric's JVM:
// shadows of the org.webrtc classes whose work is native. Offers and answers are SDP text naming the
// local audio tracks, setting a local one gathers one host candidate on 127.0.0.1, remote descriptions
// and candidates are kept, tracks keep their enabled flag, and an answer without a remote offer fails.
// As under unified plan, the first remote description with an m=audio section makes the connection's
// remote audio track and reports it to the observer (onTrack, then onAddTrack).
// Callbacks run on the caller's thread. Registered in src/test/resources/robolectric.properties.
package com.example.bazaklimatapro.robolectric;

import android.content.Context;
import android.media.AudioManager;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SSLCertificateVerifier;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class WebRtcEngine {
    private static final AtomicLong handles = new AtomicLong(1);

    private WebRtcEngine() {}

    private static AudioTrack audioTrack(String id) {
        AudioTrack track = new AudioTrack(handles.getAndIncrement());
        ShadowTrack shadow = Shadow.extract(track);
        shadow.id = id;
        return track;
    }

    @Implements(PeerConnectionFactory.class)
    public static class ShadowFactory {
        private static volatile boolean initialized;

        @Implementation
        protected static void initialize(PeerConnectionFactory.InitializationOptions options) {
            // The options are ignored and no native library is loaded, unlike the library's
            // initialize, which loads it; only the flag that the check below reads is set.
            initialized = true;
        }

        // The real check asks whether the native library is loaded.
        @Implementation
        protected static void checkInitializeHasBeenCalled() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
        }

        @Implementation
        protected PeerConnection createPeerConnectionInternal(PeerConnection.RTCConfiguration config,
                MediaConstraints constraints, PeerConnection.Observer observer, SSLCertificateVerifier verifier) {
            PeerConnection pc = ReflectionHelpers.callConstructor(PeerConnection.class,
                    ClassParameter.from(long.class, handles.getAndIncrement()));
            ShadowPeer peer = Shadow.extract(pc);
            peer.observer = observer;
            peer.port = 50000 + (int) (pc.getNativePeerConnection() % 10000);
            latest = peer;
            return pc;
        }

        @Implementation
        protected AudioSource createAudioSource(MediaConstraints constraints) {
            return new AudioSource(handles.getAndIncrement());
        }

        @Implementation
        protected AudioTrack createAudioTrack(String id, AudioSource source) {
            return audioTrack(id);
        }
    }

    @Implements(PeerConnectionFactory.Builder.class)
    public static class ShadowFactoryBuilder {
        // The real constructor runs the initialization check.
        @Implementation
        protected PeerConnectionFactory createPeerConnectionFactory() {
            return ReflectionHelpers.callConstructor(PeerConnectionFactory.class,
                    ClassParameter.from(long.class, handles.getAndIncrement()));
        }
    }

    @Implements(JavaAudioDeviceModule.Builder.class)
    public static class ShadowAudioDeviceModuleBuilder {
        @RealObject private JavaAudioDeviceModule.Builder real;

        // No recorder or player: the module only carries the builder's settings.
        @Implementation
        protected JavaAudioDeviceModule createAudioDeviceModule() throws Exception {
            Constructor<JavaAudioDeviceModule> c = JavaAudioDeviceModule.class.getDeclaredConstructor(Context.class,
                    AudioManager.class, Class.forName("org.webrtc.audio.WebRtcAudioRecord"),
                    Class.forName("org.webrtc.audio.WebRtcAudioTrack"), int.class, int.class, boolean.class, boolean.class);
            c.setAccessible(true);
            return c.newInstance(ReflectionHelpers.getField(real, "context"),
                    ReflectionHelpers.getField(real, "audioManager"), null, null,
                    ReflectionHelpers.getField(real, "inputSampleRate"),
                    ReflectionHelpers.getField(real, "outputSampleRate"), false, false);
        }
    }

    /** The last peer connection made, for reading what it was given. */
    public static volatile ShadowPeer latest;

    @Implements(PeerConnection.class)
    public static class ShadowPeer {
        private PeerConnection.Observer observer;
        private int port;
        public final List<MediaStreamTrack> tracks = new ArrayList<>();
        private final List<String> streamIds = new ArrayList<>();
        private volatile SessionDescription local;
        private volatile SessionDescription remote;
        public final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
        public volatile AudioTrack remoteTrack;
        private volatile boolean closed;

        @Implementation
        protected synchronized RtpSender addTrack(MediaStreamTrack track, List<String> ids) {
            // Returns null instead of a sender and accepts a null track or list, unlike the
            // library's addTrack, which returns the new RtpSender, throws NullPointerException for
            // null arguments and throws IllegalStateException when the native add fails.
            tracks.add(track);
            streamIds.addAll(ids);
            return null;
        }

        @Implementation
        protected void createOffer(SdpObserver observer, MediaConstraints constraints) {
            if (closed) {
                observer.onCreateFailure("closed");
            } else {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")));
            }
        }

        @Implementation
        protected void createAnswer(SdpObserver observer, MediaConstraints constraints) {
            SessionDescription offer = remote;
            if (closed || offer == null || offer.type != SessionDescription.Type.OFFER) {
                observer.onCreateFailure("createAnswer called without a remote offer");
            } else {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
            }
        }

        @Implementation
        protected void setLocalDescription(SdpObserver observer, SessionDescription desc) {
            if (closed) {
                observer.onSetFailure("closed");
                return;
            }
            // Nothing is checked against the signaling state, and the observer gets no
            // onSignalingChange or onIceGatheringChange, only the candidate below, unlike the
            // library's connection, which reports those changes.
            local = desc;
            observer.onSetSuccess();
            this.observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        }

        @Implementation
        protected void setRemoteDescription(SdpObserver observer, SessionDescription desc) {
            if (closed) {
                observer.onSetFailure("closed");
                return;
            }
            // Any text is kept as given, unlike the library, which parses the description and
            // reports onSetFailure for text it cannot parse.
            remote = desc;
            if (remoteTrack == null && desc.description.contains("m=audio")) {
                AudioTrack track = audioTrack("remote" + port);
                // The receiver and transceiver constructors ask the engine for their parts; these hold the track.
                RtpReceiver receiver = ReflectionHelpers.callConstructor(RtpReceiver.class,
                        ClassParameter.from(long.class, handles.getAndIncrement()));
                ReflectionHelpers.setField(receiver, "cachedTrack", track);
                RtpTransceiver transceiver = ReflectionHelpers.callConstructor(RtpTransceiver.class,
                        ClassParameter.from(long.class, handles.getAndIncrement()));
                ReflectionHelpers.setField(transceiver, "cachedReceiver", receiver);
                this.observer.onTrack(transceiver);
                this.observer.onAddTrack(receiver, new MediaStream[0]);
                remoteTrack = track;
            }
            observer.onSetSuccess();
        }

        @Implementation
        protected boolean addIceCandidate(IceCandidate candidate) {
            if (closed || remote == null) return false;
            remoteCandidates.add(candidate);
            return true;
        }

        @Implementation
        protected SessionDescription getLocalDescription() {
            return local;
        }

        @Implementation
        protected SessionDescription getRemoteDescription() {
            return remote;
        }

        @Implementation
        protected void close() {
            closed = true;
        }

        @Implementation
        protected void dispose() {
            // Only marks the connection closed, as close does, unlike the library's dispose, which
            // also closes it and disposes its senders, receivers and transceivers before freeing
            // the native connection.
            closed = true;
        }

        private synchronized String sdp(String setup) {
            String stream = streamIds.isEmpty() ? "-" : streamIds.get(0);
            StringBuilder sb = new StringBuilder("v=0\r\no=- ").append(port).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (int i = 0; i < tracks.size(); i++) {
                sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i)
                        .append("\r\na=setup:").append(setup).append("\r\na=sendrecv\r\na=msid:").append(stream)
                        .append(' ').append(tracks.get(i).id()).append("\r\na=rtpmap:111 opus/48000/2\r\n");
            }
            return sb.toString();
        }
    }

    @Implements(MediaStreamTrack.class)
    public static class ShadowTrack {
        private volatile String id;
        private volatile boolean enabled = true;
        private volatile boolean disposed;

        @Implementation
        protected String id() {
            // The id and the enabled flag still answer after dispose, unlike the library's track,
            // which throws IllegalStateException once it has been disposed.
            return id;
        }

        @Implementation
        protected boolean enabled() {
            return enabled;
        }

        @Implementation
        protected boolean setEnabled(boolean enable) {
            if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
            enabled = enable;
            return true;
        }

        @Implementation
        protected void dispose() {
            disposed = true;
        }
    }

    @Implements(MediaSource.class)
    public static class ShadowSource {
        // No native source to release.
        @Implementation
        protected void dispose() {}
    }
}
