package com.evdalix.client;

import static com.evdalix.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Job 29: the shader probe, run as `JAVA_OPTS=-Devdalix.probe=true ./start --client` runs it (two subjects only). */
class ProbeTest {
    @Test
    void probeShootsEachSubjectAndStopsTheGame() throws Exception {
        System.setProperty("evdalix.probe", "true");
        System.setProperty("evdalix.probe.only", "heaven_gate,sunfall");
        Path dir = Path.of("screenshots");
        for (String s : new String[] {"heaven_gate", "sunfall"}) Files.deleteIfExists(dir.resolve("probe_off_" + s + ".png"));
        boot(null, true);
        Minecraft mc = Minecraft.open(server);
        mc.runTicks(3000); // the client loop with the probe on: one tick a pass while running
        assertTrue(log().contains("[probe] done, 2 subjects"), log());
        for (String s : new String[] {"heaven_gate", "sunfall"}) {
            File f = dir.resolve("probe_off_" + s + ".png").toFile();
            assertNotNull(ImageIO.read(f), f + " is a PNG");
        }
    }
}
