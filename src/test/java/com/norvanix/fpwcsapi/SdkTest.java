/*
 * Checks the calling SDK's parts against GatewayServer under Robolectric. It covers playing,
 * stopping and messaging a participant across two sessions, the audio manager's saving and
 * restoring of audio state and how it follows the proximity sensor, the status reported after a
 * failed connect, and a listener added late. The session and listener helpers record every
 * callback into a list that each test inspects after idleUntil, inherited from AppTest, is given a
 * condition and a limit of 10000.
 */
package com.norvanix.fpwcsapi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.norvanix.fpwcsapi.bean.Connection;
import com.norvanix.fpwcsapi.bean.Data;
import com.norvanix.fpwcsapi.room.Participant;
import com.norvanix.fpwcsapi.room.Room;
import com.norvanix.fpwcsapi.room.RoomManager;
import com.norvanix.fpwcsapi.session.Session;
import com.norvanix.fpwcsapi.session.SessionEvent;
import com.norvanix.fpwcsapi.session.SessionOptions;
import com.norvanix.fpwcsapi.session.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import es.dravonix.app.juasapplive.AppTest;
import stubs.gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calling SDK's parts that the app's code calls beyond a session and a call. */
public class SdkTest extends AppTest {

    /** A session connected as login; what it hears goes to events ("appData" data, or a status). */
    private static Session session(String url, String login, List<Object> events) {
        // The listener is attached before connect, so no event from the connection is missed.
        Session session = Norvanix.createSession(new SessionOptions(url));
        session.on(listener(events));
        Connection connection = new Connection();
        connection.setSipLogin(login);
        // With registration required, "registered" follows "connected", and the tests wait for it.
        connection.setSipRegisterRequired(true);
        session.connect(connection);
        return session;
    }

    /**
     * The listener records plain strings for connected and registered, Data for app data, and the
     * connection's status string for a disconnection, such as "FAILED" in the failed-connect test.
     */
    private static SessionEvent listener(List<Object> events) {
        return new SessionEvent() {
            public void onAppData(Data data) {
                events.add(data);
            }

            public void onConnected(Connection connection) {
                events.add("connected");
            }

            public void onRegistered(Connection connection) {
                events.add("registered");
            }

            public void onDisconnection(Connection connection) {
                events.add(connection.getStatus());
            }
        };
    }

    @Test
    public void participantPlaysStopsAndMessages() {
        // Copy-on-write lists, so the test can read them while callbacks add to them on whatever
        // thread those run.
        List<Object> aliceEvents = new CopyOnWriteArrayList<>();
        List<Object> bobEvents = new CopyOnWriteArrayList<>();
        Session alice = session("wss://ast3.voiceapp.example:9443", "alice", aliceEvents);
        // The second session only logs in the receiving user so that a message has somewhere to
        // arrive; its Session object is not needed afterwards.
        session("wss://ast3.voiceapp.example:9443", "bob", bobEvents);
        idleUntil(() -> aliceEvents.contains("registered") && bobEvents.contains("registered"), 10000);

        // The participant is the second user as seen from a room managed through the first
        // session, so play, stop and sendMessage go through that session.
        Participant bob = new Participant("bob", new Room("room1", new RoomManager(alice)));
        bob.setStreamName("bobStream");
        // play with null returns the stream, and the participant keeps that same instance.
        Stream stream = bob.play(null);
        assertNotNull(stream);
        assertSame(stream, bob.getStream());
        idleUntil(() -> GatewayServer.isPlaying("bobStream"), 10000);
        bob.stop();
        idleUntil(() -> !GatewayServer.isPlaying("bobStream"), 10000);

        bob.sendMessage("hello");
        // The receiver's events are "connected", "registered" and then the message, so size 3
        // means the Data has arrived at index 2.
        idleUntil(() -> bobEvents.size() == 3, 10000);
        Data data = (Data) bobEvents.get(2);
        assertEquals("hello", data.getCustomAsString("text", null));
        assertEquals("alice", data.getCustomAsString("from", null));
        // The message data carries the sender's login and the room's name along with the text.
        assertEquals("room1", data.getCustomAsContext("roomConfig", null).getCustomAsString("name", null));
        // The sender heard only connected and registered: its own message is not echoed back, and
        // play and stop add no events.
        assertEquals(2, aliceEvents.size());
    }

    @Test
    public void audioManagerSavesRestoresAndFollowsProximity() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With a maximum range of 5, a reading of 0 is near and a reading of 5 is far; the
        // assertions below expect the speaker off when near and on when far.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        // Muted before init so the test can see init unmute the microphone and close restore the
        // mute.
        audio.setMicrophoneMute(true);

        WCSAudioManager manager = WCSAudioManager.create(context);
        manager.init();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isMicrophoneMute());
        manager.setUseProximitySensor(true);
        // Turning on proximity use switches the speaker on before any sensor reading.
        assertTrue(audio.isSpeakerphoneOn());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertFalse(audio.isSpeakerphoneOn());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertTrue(audio.isSpeakerphoneOn());

        manager.close();
        // close puts back the normal mode and the mute saved at init, and switches the speaker
        // off.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        // Closed, it no longer follows the sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void failedConnectIsReportedOnceAsFailed() throws Exception {
        List<Object> events = new CopyOnWriteArrayList<>();
        // The session connects to port 9444 and gets a failed connection instead of registering.
        session("wss://ast3.voiceapp.example:9444", "carol", events);
        idleUntil(() -> !events.isEmpty(), 10000);
        // The close that follows the error is not reported again.
        Thread.sleep(500);
        // Exactly one event, with no connected or registered status before it.
        assertEquals(List.of("FAILED"), events);
    }

    @Test
    public void aListenerHandedInAfterConnectHearsWhatItMissed() {
        // MainActivity.connect hands its listener in after connect.
        Session session = Norvanix.createSession(new SessionOptions("wss://ast3.voiceapp.example:9443"));
        Connection connection = new Connection();
        connection.setSipLogin("dave");
        connection.setSipRegisterRequired(true);
        session.connect(connection);
        idleUntil(() -> "REGISTERED".equals(connection.getStatus()), 10000);
        List<Object> events = new CopyOnWriteArrayList<>();
        session.on(listener(events));
        // Both states reached before the listener was added are replayed in their original order.
        assertEquals(List.of("connected", "registered"), events);
    }
}
