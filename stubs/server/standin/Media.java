// Stand-in for the app's photo, thumbnail and video servers, for the tests and the start command: the
// placeholder PNGs, DASH manifests and caption segments StandInServer answers, computed from ids and
// data/videos.json.
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static standin.StandInServer.str;

final class Media {
    /** The one segment each manifest names, relative to the manifest. */
    static final String CAPTIONS = "captions.vtt";
    private static final int SIZE = 32;
    private static final int CUE_SECONDS = 30;

    private Media() {
    }

    /** A SIZE x SIZE PNG of one colour taken from {@code seed}'s hash, so each id keeps its own colour. */
    static byte[] png(String seed) {
        try {
            int rgb = seed.hashCode() & 0xFFFFFF | 0x404040;
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < SIZE; y++) {
                    z.write(0); // filter type None
                    for (int x = 0; x < SIZE; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(SIZE);
            h.writeInt(SIZE);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter choice, no interlace
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(d, "IHDR", header.toByteArray());
            chunk(d, "IDAT", pixels.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * A static on-demand DASH manifest of the video's duration with one main caption track, a single WebVTT
     * segment ({@code CAPTIONS}); the stand-in has no picture or sound to stream.
     */
    static byte[] mpd(JsonObject video) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" minBufferTime=\"PT2S\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" mediaPresentationDuration=\"PT"
                + video.get("durationSeconds").getAsInt() + "S\">\n"
                + " <Period id=\"0\" start=\"PT0S\">\n"
                + "  <AdaptationSet id=\"0\" contentType=\"text\" mimeType=\"text/vtt\" lang=\"en\">\n"
                + "   <Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"main\"/>\n"
                + "   <Representation id=\"captions\" bandwidth=\"256\"><BaseURL>" + CAPTIONS + "</BaseURL></Representation>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n"
                + "</MPD>\n").getBytes(StandardCharsets.UTF_8);
    }

    /** WebVTT captions over the whole video: the title and the running time, one cue every CUE_SECONDS. */
    static byte[] captions(JsonObject video) {
        int duration = video.get("durationSeconds").getAsInt();
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        for (int s = 0; s < duration; s += CUE_SECONDS) {
            vtt.append('\n').append(time(s)).append(" --> ").append(time(Math.min(s + CUE_SECONDS, duration))).append('\n')
                    .append(str(video, "title")).append(" (").append(s / 60).append(':').append(String.format("%02d", s % 60)).append(")\n");
        }
        return vtt.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String time(int s) {
        return String.format("%02d:%02d:%02d.000", s / 3600, s / 60 % 60, s % 60);
    }
}
