/*
 * Part of the replacement for the app's backend (a stand-in used by tests and the app's start; not the real
 * service). Makes the media it serves in code: HLS playlists, MPEG-TS segments of silent AAC audio whose
 * timestamps follow the wall clock, a silent MP4 for the tutorial path, and plain one-colour PNGs.
 */
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    /** Segment length in seconds. */
    static final int SEG = 6;
    /** One AAC frame is 1024 samples at 48 kHz, i.e. 1920 ticks of the 90 kHz MPEG clock. */
    private static final long FRAME_TICKS = 1920;
    /** A silent AAC-LC mono frame: single channel element, max_sfb 0, then END. */
    private static final byte[] SILENT = {0x01, 0x40, 0x20, 0x07};
    /** The same frame behind a 7-byte ADTS header (48 kHz, mono, frame length 11). */
    private static final byte[] ADTS = {(byte) 0xFF, (byte) 0xF1, 0x4C, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x01, 0x40, 0x20, 0x07};
    private static final int PMT_PID = 0x1000, AUDIO_PID = 0x100, FRAMES_PER_PES = 15;

    /**
     * A media playlist of SEG-second segments covering the epoch seconds [from, to) of one channel.
     * type is "VOD", "EVENT" or null (live sliding window).
     */
    static String playlist(int ch, String type, long sequence, long from, long to, boolean ended) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG + "\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
        if (type != null) sb.append("#EXT-X-PLAYLIST-TYPE:").append(type).append('\n');
        for (long t = from; t < to; t += SEG) {
            long d = Math.min(SEG, to - t);
            sb.append("#EXTINF:").append(d).append(".0,\n/seg/").append(ch).append('/').append(t).append('-').append(d).append(".ts\n");
        }
        if (ended) sb.append("#EXT-X-ENDLIST\n");
        return sb.toString();
    }

    /** MPEG-TS (PAT, PMT, AAC in PES) holding the frames of the global frame grid that fall in [from, from+dur). */
    static byte[] segment(long fromSec, long durSec) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet(out, 0, psi(section(0x00, 1, new byte[]{0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID})), 0);
        packet(out, PMT_PID, psi(section(0x02, 1, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xF0, 0x00,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00})), 0);
        long first = Math.floorDiv(fromSec * 90000 + FRAME_TICKS - 1, FRAME_TICKS);
        long end = Math.floorDiv((fromSec + durSec) * 90000 + FRAME_TICKS - 1, FRAME_TICKS);
        int cc = 0;
        for (long f = first; f < end; f += FRAMES_PER_PES) {
            int n = (int) Math.min(FRAMES_PER_PES, end - f);
            packet(out, AUDIO_PID, pes((f * FRAME_TICKS) & ((1L << 33) - 1), n), cc++ & 15);
        }
        return out.toByteArray();
    }

    private static void packet(ByteArrayOutputStream out, int pid, byte[] payload, int cc) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) (0x40 | pid >> 8); // every packet here starts a unit
        p[2] = (byte) pid;
        int stuff = 184 - payload.length;
        if (stuff == 0) {
            p[3] = (byte) (0x10 | cc);
        } else { // adaptation field of `stuff` bytes: length, flags, 0xFF filler
            p[3] = (byte) (0x30 | cc);
            p[4] = (byte) (stuff - 1);
            if (stuff > 1) p[5] = 0;
            for (int i = 6; i < 4 + stuff; i++) p[i] = (byte) 0xFF;
        }
        System.arraycopy(payload, 0, p, 4 + stuff, payload.length);
        out.write(p, 0, 188);
    }

    /** Pointer field, the section, 0xFF filler to a full payload. */
    private static byte[] psi(byte[] section) {
        byte[] b = new byte[184];
        java.util.Arrays.fill(b, (byte) 0xFF);
        b[0] = 0;
        System.arraycopy(section, 0, b, 1, section.length);
        return b;
    }

    private static byte[] section(int tableId, int idExt, byte[] body) {
        int len = 5 + body.length + 4;
        ByteBuffer b = ByteBuffer.allocate(3 + len);
        b.put((byte) tableId).put((byte) (0xB0 | len >> 8)).put((byte) len)
                .put((byte) (idExt >> 8)).put((byte) idExt).put((byte) 0xC1).put((byte) 0).put((byte) 0).put(body);
        int crc = -1; // CRC-32/MPEG-2
        for (int i = 0; i < b.position(); i++) {
            crc ^= (b.get(i) & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return b.putInt(crc).array();
    }

    private static byte[] pes(long pts, int frames) {
        byte[] b = new byte[14 + frames * ADTS.length];
        int len = 8 + frames * ADTS.length;
        b[2] = 1;
        b[3] = (byte) 0xC0;
        b[4] = (byte) (len >> 8);
        b[5] = (byte) len;
        b[6] = (byte) 0x80;
        b[7] = (byte) 0x80; // PTS only
        b[8] = 5;
        b[9] = (byte) (0x21 | (pts >> 29) & 0x0E);
        b[10] = (byte) (pts >> 22);
        b[11] = (byte) ((pts >> 14) & 0xFE | 1);
        b[12] = (byte) (pts >> 7);
        b[13] = (byte) ((pts << 1) & 0xFE | 1);
        for (int i = 0; i < frames; i++) System.arraycopy(ADTS, 0, b, 14 + i * ADTS.length, ADTS.length);
        return b;
    }

    /** A progressive MP4 (one silent AAC track) lasting the given seconds. */
    static byte[] mp4(int seconds) {
        int n = seconds * 48000 / 1024, units = n * 1024;
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), i32(0x200), "isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        byte[] moov = moov(n, units, seconds, 0);
        moov = moov(n, units, seconds, ftyp.length + moov.length + 8);
        byte[] samples = new byte[n * SILENT.length];
        for (int i = 0; i < n; i++) System.arraycopy(SILENT, 0, samples, i * SILENT.length, SILENT.length);
        return concat(ftyp, moov, box("mdat", samples));
    }

    private static byte[] moov(int n, int units, int seconds, int dataOffset) {
        byte[] matrix = concat(i32(0x10000), new byte[12], i32(0x10000), new byte[12], i32(0x40000000));
        byte[] mvhd = full("mvhd", 0, new byte[8], i32(1000), i32(seconds * 1000), i32(0x10000), i16(0x100), new byte[10],
                matrix, new byte[24], i32(2));
        byte[] tkhd = full("tkhd", 3, new byte[8], i32(1), new byte[4], i32(seconds * 1000), new byte[8], new byte[4],
                i16(0x100), new byte[2], matrix, new byte[8]);
        byte[] mdhd = full("mdhd", 0, new byte[8], i32(48000), i32(units), i16(0x55C4), new byte[2]);
        byte[] hdlr = full("hdlr", 0, new byte[4], "soun".getBytes(StandardCharsets.US_ASCII), new byte[12],
                "SoundHandler\0".getBytes(StandardCharsets.US_ASCII));
        byte[] esds = full("esds", 0, new byte[]{0x03, 25, 0x00, 0x01, 0x00, 0x04, 17, 0x40, 0x15, 0, 0, 0},
                i32(1500), i32(1500), new byte[]{0x05, 2, 0x11, (byte) 0x88, 0x06, 1, 0x02});
        byte[] mp4a = box("mp4a", new byte[6], i16(1), new byte[8], i16(1), i16(16), new byte[4], i32(48000 << 16), esds);
        byte[] stbl = box("stbl", full("stsd", 0, i32(1), mp4a), full("stts", 0, i32(1), i32(n), i32(1024)),
                full("stsc", 0, i32(1), i32(1), i32(n), i32(1)), full("stsz", 0, i32(SILENT.length), i32(n)),
                full("stco", 0, i32(1), i32(dataOffset)));
        byte[] dinf = box("dinf", full("dref", 0, i32(1), full("url ", 1)));
        byte[] minf = box("minf", full("smhd", 0, new byte[4]), dinf, stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(i32(body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] full(String type, int flags, byte[]... parts) {
        return box(type, i32(flags), concat(parts)); // version 0
    }

    private static byte[] i32(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }

    private static byte[] i16(int v) { return ByteBuffer.allocate(2).putShort((short) v).array(); }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /** A w×h PNG filled with one RGB colour. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        byte[] ihdr = concat(i32(w), i32(h), new byte[]{8, 2, 0, 0, 0});
        return concat(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'},
                chunk("IHDR", ihdr), chunk("IDAT", z.toByteArray()), chunk("IEND", new byte[0]));
    }

    private static byte[] chunk(String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        return concat(i32(data.length), t, data, i32((int) crc.getValue()));
    }
}
