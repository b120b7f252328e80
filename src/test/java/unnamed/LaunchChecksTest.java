package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.Headless;

import mgb.emulator.j2me.free.n6131.v0.MGBMIDlet;

/**
 * Starts the MIDlet in a JVM of its own with one resource replaced, placed first on the class
 * path, and waits for the MIDlet to end itself.
 */
public class LaunchChecksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aWrongVendorOrASecondMidletEntryEndsTheMidlet() throws Exception {
        String manifest = new String(read("/META-INF/MANIFEST.MF"), "ISO-8859-1");
        assertEndsItself("META-INF/MANIFEST.MF", manifest.replace("SAMPLEVENDOR", "OTHERVENDOR").getBytes("ISO-8859-1"));
        assertEndsItself("META-INF/MANIFEST.MF", (manifest + "MIDlet-2: Other,,other.Other\r\n").getBytes("ISO-8859-1"));
    }

    @Test
    public void aChunkOutsideTenBytesOfTheChunkSizeOrAGapOfSizeZeroEndsTheMidlet() throws Exception {
        byte[] header = read("/r");
        header[0] += 11;
        assertEndsItself("r", header);
        // The gap table starts after chunk 0's 38-byte header: int address, int size, fill byte.
        byte[] chunk = read("/0");
        chunk[42] = chunk[43] = chunk[44] = chunk[45] = 0;
        assertEndsItself("0", chunk);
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
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        String classes = new File(MGBMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String[] command = new String[5 + Phone.HEADLESS_ARGS.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = dir + File.pathSeparator + classes + File.pathSeparator + System.getProperty("java.class.path");
        command[4] = Headless.class.getName();
        System.arraycopy(Phone.HEADLESS_ARGS, 0, command, 5, Phone.HEADLESS_ARGS.length);
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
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
            Phone.await("the MIDlet ends itself with " + name + " replaced", () -> output.indexOf("notifyDestroyed") >= 0);
        } finally {
            process.destroyForcibly();
        }
    }
}
