/*
 * Tracks receive statistics for an incoming RTP stream in one reusable RTPStatsMessage.
 * decodeRTPHeader updates jitter, the dropped-packet count, the last sequence number and a table
 * of per-packet samples for each arriving packet. buildStatsHeader hands that same message out at
 * most once per RTP_STATS_INTERVAL milliseconds and then restarts the sample count. Times are kept
 * as 32-bit unsigned millisecond ticks and sequence numbers as 16-bit values, and both methods
 * share the fields without any locking.
 */
package com.ralrara.mobile.util;

import com.ralrara.mobile.messages.RTPStatsMessage;
import com.ralrara.mobile.messages.RtpMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DvcRTP
{
    private static final Logger logger = Logger.getLogger(DvcRTP.class.getName());

    final static int DVC_RTP_STATS_SAMPLES_LOC = 2;
    final static int MAX_STATS_SAMPLES = 63;

    final static int RTP_STATS_INTERVAL = 1000;
    final static int DVC_RTP_STATS_VERSION = 2;

    /**
     * Tick of the first decoded packet, which later arrival times are measured from.
     */
    long m_LocalTick = 0;
    long m_LastArrival = 0;
    long m_LastTransit = 0;
    int m_SeqNumExp = 0;
    short m_StatsSamples = 0;
    int m_Updates = 0;
    long m_LastStatSendTime = 0;
    int decodeTimeAverage;
    RTPStatsMessage m_RtpStatsHeader = new RTPStatsMessage();

    public void decodeRTPHeader(RtpMessage rtpMessage, int numOfSamples)
    {
        if (m_LocalTick == 0)
        {
            m_LocalTick = System.currentTimeMillis() & 0xFFFFFFFFL;
        }
        long currTick = System.currentTimeMillis() & 0xFFFFFFFFL;
        // Arrival time A since the first packet, and transit D (A minus the packet's RTP
        // timestamp), are both masked to 32 bits so that wraparound keeps them unsigned.
        long A = (currTick - m_LocalTick) & 0xFFFFFFFFL;

        m_LastArrival = A;

        long S = rtpMessage.getTimestamp();
        long D = (A - S) & 0xFFFFFFFFL;

        // Casting to int reads the change in transit as a signed 32-bit value, so a wrap between
        // two transits still gives a small difference.
        long diff = (int)(D - m_LastTransit);
        m_LastTransit = D;

        if (diff < 0)
        {
            diff = -diff;
        }

        // The stored jitter is 16 times the smoothed value: each packet moves it a sixteenth of
        // the way toward diff, with +8 rounding the shift. From 160 with diff 20 it becomes 160 +
        // 20 - 10 = 170.
        m_RtpStatsHeader.setJitter((int)(m_RtpStatsHeader.getJitter() + diff - ((m_RtpStatsHeader.getJitter() + 8) >> 4)));

        if (rtpMessage.getSequenceNumber() != m_SeqNumExp)
        {
            int droppedPackets = m_RtpStatsHeader.getDroppedPackets();
            // A jump from the expected number adds the gap modulo 65536, so expecting 10 and
            // receiving 13 adds 3.
            m_RtpStatsHeader.setDroppedPackets((droppedPackets + rtpMessage.getSequenceNumber() - m_SeqNumExp) & 0xFFFF);
        }

        m_RtpStatsHeader.setLastSequence(rtpMessage.getSequenceNumber());

        if (m_StatsSamples == 0)
        {
            m_RtpStatsHeader.setFirstPacketTime((int)currTick);
        }

        // Samples are recorded only while the count is below MAX_STATS_SAMPLES. Each stores the
        // sequence number and the 16-bit millisecond offset from the batch's first packet, and the
        // count then advances by numOfSamples.
        if (m_StatsSamples < MAX_STATS_SAMPLES)
        {
            m_RtpStatsHeader.getRTPSequence(m_StatsSamples).setSequenceNum(rtpMessage.getSequenceNumber());
            m_RtpStatsHeader.getRTPSequence(m_StatsSamples).setTimeOffset((short)(((int)(currTick - m_RtpStatsHeader.getFirstPacketTime())) & 0xFFFF));
            m_StatsSamples += numOfSamples;
            m_RtpStatsHeader.setStatsSamples(m_StatsSamples);
        }
        m_SeqNumExp = (rtpMessage.getSequenceNumber() + 1) & 0xFFFF;
    }

    public RTPStatsMessage buildStatsHeader()
    {
        RTPStatsMessage ret = null;
        // The flags pack the sample count above two version bits, so 5 samples give (5 << 2) | 2 =
        // 22; they are refreshed even when no header is returned.
        m_RtpStatsHeader.setFlags((byte)((m_StatsSamples << DVC_RTP_STATS_SAMPLES_LOC) | DVC_RTP_STATS_VERSION));
        long currTime = System.currentTimeMillis() & 0xFFFFFFFFL;
        // Returns null until RTP_STATS_INTERVAL ms have passed since the last send. Otherwise it
        // returns the shared header object itself, not a copy, and resets the sample count so the
        // next decodeRTPHeader starts a new batch.
        if (((currTime - m_LastStatSendTime) & 0xFFFFFFFFFL) < RTP_STATS_INTERVAL)
        {
            ret = null;
        }
        else
        {
            int updateRate = 1;
            Level level = Level.FINE;
            if(logger.isLoggable(level))
                logger.log(level,"current update rate "+updateRate);
            m_RtpStatsHeader.setUpdateLoopRate((byte)updateRate);
            m_Updates = 0;
            m_LastStatSendTime = currTime;
            m_StatsSamples = 0;
            ret = m_RtpStatsHeader;
        }
        return ret;
    }

    public void addDecodeTimeSample(int decodeTime)
    {
        double smoothFactor = 0.5;
        // Equal-weight running average, truncated to int: an average of 20 and a sample of 31 give
        // 25.
        decodeTimeAverage = (int)(smoothFactor * decodeTimeAverage + (1 - smoothFactor) * decodeTime);
    }
}
