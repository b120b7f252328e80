/*
 * Checks the MIDlet's start-up checks from outside the test JVM. Each case writes one altered
 * resource into a temporary folder or jar. It then starts a new JVM running MicroEmulator's
 * headless host with that entry first on the class path, so the altered copy hides the packaged
 * one. The merged output is watched for a marker. The child runs with -verbose:class, so a class
 * being loaded can serve as a marker, and it is killed once the marker shows or the wait times
 * out.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.Headless;

import mgb.emulator.j2me.free.n6131.v0.MGBMIDlet;

/**
 * Starts the MIDlet in a JVM of its own with one resource replaced, placed first on the class
 * path, and waits for the MIDlet to end itself or, with the slides in a jar, to read them.
 */
public class LaunchChecksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aWrongVendorOrASecondMidletEntryEndsTheMidlet() throws Exception {
        String manifest = new String(read("/META-INF/MANIFEST.MF"), "ISO-8859-1");
        // ISO-8859-1 maps every byte to one char and back, so the rest of the manifest stays byte
        // for byte.
        assertEndsItself("META-INF/MANIFEST.MF", manifest.replace("SAMPLEVENDOR", "OTHERVENDOR").getBytes("ISO-8859-1"));
        assertEndsItself("META-INF/MANIFEST.MF", (manifest + "MIDlet-2: Other,,other.Other\r\n").getBytes("ISO-8859-1"));
    }

    @Test
    public void aChunkOutsideTenBytesOfTheChunkSizeOrAGapOfSizeZeroEndsTheMidlet() throws Exception {
        byte[] header = read("/r");
        // Adding 11 puts the first byte just outside the ten-byte margin named by the test.
        header[0] += 11;
        assertEndsItself("r", header);
        // The gap table starts after chunk 0's 38-byte header: int address, int size, fill byte.
        byte[] chunk = read("/0");
        // 38 header bytes plus the 4-byte address put the first gap's size at bytes 42..45;
        // zeroing them makes its size 0.
        chunk[42] = chunk[43] = chunk[44] = chunk[45] = 0;
        assertEndsItself("0", chunk);
    }

    @Test
    public void slidesPackedInAJarAreReadWhole() throws Exception {
        // Three slides of noise, about 30 KB each: the jar's inflating stream hands them over in parts.
        byte[] original = read("/a.dat");
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // Keeps the leading 4 + 2 * original[3] bytes as they are, e.g. 10 when byte 3 is 3, and
        // replaces all the slide data after them.
        archive.write(original, 0, 4 + 2 * original[3]);
        DataOutputStream slides = new DataOutputStream(archive);
        // A fixed seed makes the same file on every run; random pixels barely compress, so each
        // PNG stays large.
        Random random = new Random(1);
        for (int c = 0; c < 3; c++) {
            BufferedImage noise = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 100 * 100; i++) {
                noise.setRGB(i % 100, i / 100, random.nextInt());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(noise, "png", png);
            // Each slide is a short holding the PNG's length, an int, then the PNG bytes.
            slides.writeShort(png.size());
            slides.writeInt(0x102030);
            png.writeTo(slides);
        }
        File jar = new File(folder.newFolder(), "slides.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("a.dat"));
        out.write(archive.toByteArray());
        out.close();
        // The splash canvas makes its FrameTimer right after loadSlides, whether or not it failed.
        String output = run(jar, "unnamed.FrameTimer ");
        assertFalse("the MIDlet ended itself", output.contains("notifyDestroyed"));
    }

    static byte[] read(String resource) throws IOException {
        InputStream in = LaunchChecksTest.class.getResourceAsStream(resource);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    private void assertEndsItself(String name, byte[] data) throws Exception {
        File dir = folder.newFolder();
        File file = new File(dir, name);
        // Creates META-INF when the name holds a folder, as the manifest case does.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        run(dir, "notifyDestroyed");
    }

    /** Runs the MIDlet with the given class path entry first until the output shows the marker. */
    private static String run(File first, String marker) throws Exception {
        // The folder or jar holding the MIDlet classes; it goes after the replacement but ahead of
        // the test class path.
        String classes = new File(MGBMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String[] command = new String[6 + Phone.HEADLESS_ARGS.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-verbose:class";
        command[3] = "-cp";
        command[4] = first + File.pathSeparator + classes + File.pathSeparator + System.getProperty("java.class.path");
        command[5] = Headless.class.getName();
        System.arraycopy(Phone.HEADLESS_ARGS, 0, command, 6, Phone.HEADLESS_ARGS.length);
        // Standard error is merged into standard output, so markers from either stream are seen.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // StringBuffer is synchronized, so the reader thread can append while the waiting thread
        // searches it.
        final StringBuffer output = new StringBuffer();
        new Thread(() -> {
            try {
                BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    output.append(line).append('\n');
                }
            } catch (IOException e) {
                output.append(e);
            }
        }).start();
        try {
            Phone.await("the output of the MIDlet run with " + first + " shows " + marker, () -> output.indexOf(marker) >= 0);
        } finally {
            process.destroyForcibly();
        }
        return output.toString();
    }
}
