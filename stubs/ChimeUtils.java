// Stand-in for the vendor's USB utility ChimeUtils.exe and the chime on its USB cable. It speaks
// the line protocol that ChimeApplication reads: a banner and the "chime>" prompt, the connect
// lines, tune conversion (HTPCM12, HTADPCM4, WAVCON), DOWNLOAD and QUIT. The chime is simulated by
// one small properties file (flash name, product id, EEPROM table) named by $CHIME_DEVICE, by
// default chime.dev beside this file; it counts as plugged in while that file exists. Its flash
// memory is the file of the same name with ".flash" added.
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class ChimeUtils {
    static File chime;
    static boolean plugged;

    public static void main(String[] args) throws Exception {
        String path = System.getenv("CHIME_DEVICE");
        chime = path != null ? new File(path)
                : new File(new File(ChimeUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "chime.dev");
        say("*CHIME:USB Chime Utility 1.02");
        say("chime>");
        Thread usb = new Thread(ChimeUtils::watch);
        usb.setDaemon(true);
        usb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            List<String> arg = quoted(line);
            String cmd = line.split("\\s+")[0];
            try {
                if (cmd.equals("QUIT")) {
                    break;
                } else if (cmd.equals("flashid")) {
                    Properties p = load();
                    say(p == null ? "-FLASHID:no device" : "+FLASHID: " + p.getProperty("flash"));
                } else if (cmd.equals("HTPCM12") || cmd.equals("HTADPCM4")) {
                    convert(cmd, arg.get(0), arg.get(1), Float.parseFloat(arg.get(2)));
                } else if (cmd.equals("DOWNLOAD")) {
                    download(arg);
                } else {
                    say("-" + cmd + ":unknown command");
                }
            } catch (Exception ex) {
                say("-" + cmd + ":" + ex);
            }
        }
        System.exit(0);
    }

    static synchronized void say(String line) {
        System.out.print(line + "\r\n");
        System.out.flush();
    }

    static List<String> quoted(String line) {
        List<String> ret = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(line);
        while (m.find()) {
            ret.add(m.group(1));
        }
        return ret;
    }

    static synchronized Properties load() {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(chime)) {
            p.load(in);
            return p;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Looks at the chime file about once a second and reports it coming and going. */
    static void watch() {
        for (boolean first = true;; first = false) {
            Properties p = load();
            if (p != null && !plugged) {
                plugged = true;
                if (!first) {
                    say("*USB:CONNECT");
                }
                say("+FLASHID: " + p.getProperty("flash"));
                say("+PRODUCT:" + String.format("%-24s", "USB Chime") + p.getProperty("product"));
                say("+READEEPROM:" + p.getProperty("eeprom"));
            } else if (p == null && plugged) {
                plugged = false;
                say("*USB:DISCONNECT");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /** Mono 16-bit samples of a WAV file, channels averaged. */
    static short[] samples(AudioInputStream in) throws Exception {
        AudioFormat f = in.getFormat();
        AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
        byte[] b = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
        int ch = f.getChannels();
        short[] s = new short[b.length / 2 / ch];
        for (int i = 0; i < s.length; i++) {
            int sum = 0;
            for (int c = 0; c < ch; c++) {
                int k = (i * ch + c) * 2;
                sum += (short) ((b[k] & 0xff) | (b[k + 1] << 8));
            }
            s[i] = (short) (sum / ch);
        }
        return s;
    }

    static void convert(String type, String src, String dst, float rate) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(src));
        if (rate != 16000) {
            AudioFormat f = in.getFormat();
            AudioFormat target = new AudioFormat(16000, 16, f.getChannels(), true, false);
            AudioInputStream pcm = AudioSystem.getAudioInputStream(
                    new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
            String out = src.replace(".wav", "x16000.wav");
            AudioSystem.write(AudioSystem.getAudioInputStream(target, pcm), AudioFileFormat.Type.WAVE, new File(out));
            say("+WAVCON:OK des " + out);
            return;
        }
        short[] s = samples(in);
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        int pred = 0, idx = 0, code = 0;
        for (int i = 0; i < s.length; i++) {
            if (i % (s.length / 10 + 1) == 0) {
                say("*" + type + ":" + (i * 100 / s.length));
            }
            if (type.equals("HTPCM12")) {
                // two 12-bit samples in three bytes
                int a = s[i] >> 4, b = i + 1 < s.length ? s[++i] >> 4 : 0;
                bin.write(a);
                bin.write(((a >> 8) & 0x0f) | ((b & 0x0f) << 4));
                bin.write(b >> 4);
            } else {
                // 4-bit ADPCM: a sign bit and three magnitude bits of the step, two codes a byte
                int step = (int) Math.min(32767, Math.round(7 * Math.pow(1.1, idx)));
                int diff = s[i] - pred, c = 0, delta = step >> 3;
                if (diff < 0) {
                    c = 8;
                    diff = -diff;
                }
                for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                    if (diff >= step) {
                        c |= bit;
                        diff -= step;
                        delta += step;
                    }
                }
                pred = Math.max(-32768, Math.min(32767, pred + ((c & 8) != 0 ? -delta : delta)));
                idx = Math.max(0, Math.min(88, idx + ((c & 7) < 4 ? -1 : ((c & 7) - 3) * 2)));
                if (i % 2 == 0) {
                    code = c;
                } else {
                    bin.write(code | (c << 4));
                }
                if (i % 2 == 0 && i == s.length - 1) {
                    bin.write(code);
                }
            }
        }
        Files.write(new File(dst).toPath(), bin.toByteArray());
        say("*" + type + ":100");
        say("+" + type + ":OK des " + dst);
    }

    /** DOWNLOAD "image" "size" "sector size" ["transmitter table"] */
    static void download(List<String> arg) throws Exception {
        Properties p = load();
        if (p == null) {
            say("-DOWNLOAD:no device");
            return;
        }
        byte[] image = Files.readAllBytes(new File(arg.get(0)).toPath());
        if (image.length > Long.parseLong(arg.get(1))) {
            say("-DOWNLOAD:image of " + image.length + " bytes exceeds " + arg.get(1));
            return;
        }
        for (int i = 0; i <= 100; i += 25) {
            say("*ERASE:" + i);
        }
        try (FileOutputStream out = new FileOutputStream(chime.getPath() + ".flash")) {
            for (int off = 0, n = 0; off < image.length; off += n) {
                n = Math.min(4096, image.length - off);
                out.write(image, off, n);
                say("*WRITE:" + ((off + n) * 100 / image.length));
            }
        }
        if (arg.size() > 3) {
            // the chime keeps type 1 tune numbers one lower than they are sent
            StringBuilder table = new StringBuilder();
            for (int i = 0; i + 8 <= arg.get(3).length(); i += 8) {
                String slot = arg.get(3).substring(i, i + 8);
                if (slot.startsWith("01", 4)) {
                    slot = slot.substring(0, 6) + String.format("%02X", (Integer.parseInt(slot.substring(6), 16) - 1) & 0xff);
                }
                table.append(slot);
            }
            p.setProperty("eeprom", table.toString());
            synchronized (ChimeUtils.class) {
                try (FileOutputStream out = new FileOutputStream(chime)) {
                    p.store(out, "Simulated USB chime of stubs/ChimeUtils.java: plugged in while this file exists.");
                }
            }
        }
        say("+DOWNLOAD:OK");
    }
}
