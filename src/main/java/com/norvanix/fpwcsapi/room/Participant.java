/*
 * Holds one room member's name and the name of the stream they publish, and plays or stops that
 * stream through the room's session. play replaces any running stream: it stops the current one,
 * builds options for streamName bound to the given renderer, then creates and starts a new stream
 * and keeps it for getStream and stop. sendMessage sends text addressed to this member, tagged
 * with the room's name, as a room command.
 */
package com.norvanix.fpwcsapi.room;

import com.norvanix.fpwcsapi.session.Session;
import com.norvanix.fpwcsapi.session.Stream;
import com.norvanix.fpwcsapi.session.StreamOptions;

import org.webrtc.SurfaceViewRenderer;

public class Participant {
    private String name;
    private String streamName;
    private Room room;
    private Stream stream;

    public Participant(String name, Room room) {
        this.name = name;
        this.room = room;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public Stream getStream() {
        return stream;
    }

    public synchronized Stream play(SurfaceViewRenderer renderer) {
        // Without a stream name nothing is played, null is returned and any current stream keeps
        // running.
        if (streamName != null) {
            // Stops and clears the old stream first, so at most one stream per participant is
            // held.
            stop();
            Session session = room.getRoomManager().getSession();
            StreamOptions streamOptions = new StreamOptions(streamName);
            streamOptions.setRenderer(renderer);
            stream = session.createStream(streamOptions);
            stream.play();
            return stream;
        }
        return null;
    }

    public synchronized void stop() {
        if (stream != null) {
            stream.stop();
            // Clearing the field makes a repeated stop do nothing.
            stream = null;
        }
    }

    public void sendMessage(String text) {
        Message message = new Message();
        message.setTo(name);
        message.setText(text);
        message.getRoomConfig().put("name", room.getName());
        room.sendAppCommand("sendMessage", message, null);
    }
}
