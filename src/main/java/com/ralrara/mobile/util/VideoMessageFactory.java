package com.ralrara.mobile.util;

import com.ralrara.mobile.messages.VideoMessage;

import java.io.DataInputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This factory's responsibility is to create VideoMessage objects. Cachable VideoMessage objects created by this
 * factory are pooled and reused to reduce the memory footprint.
 */

public class VideoMessageFactory {
    private static final Logger log = Logger.getLogger(VideoMessageFactory.class.getName());
    private static final int MAX_LIMIT = 20;

    private static Vector videoMessages = new Vector();

    public static VideoMessage getVideoMessage(DataInputStream dataIn) {
        log.log(Level.FINE, "cache size:" + videoMessages.size());

        VideoMessage m;

        if (VideoMessage.isCachable(dataIn)) {
            for(int i = 0; i < videoMessages.size(); i++) {
                m = (VideoMessage)videoMessages.elementAt(i);

                if (!m.isOccupied()) {
                    m.setOccupied(true);
                    return m;
                }
            }

            if (videoMessages.size() != MAX_LIMIT) {
                m = new VideoMessage(true);
                m.setOccupied(true);
                videoMessages.addElement(m);
                return m;
            }
        }

        // For non-cachable VideoMessage, or for cachable when the cache is full
        m = new VideoMessage(false);
        return m;
    }
}
