package braviria;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Each job driven through the stand-in server, run in a temporary folder as `mvn exec:java` runs it. */
class BraviRiaTest {
    @TempDir
    Path dir;

    private final class Server {
        private final Process process;
        private final BufferedReader out;
        private final PrintWriter in;
        private final StringBuilder seen = new StringBuilder();

        Server(String... lines) throws IOException {
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "org.bukkit.plugin.java.StandInServer")
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(process::destroy);
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
            in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), UTF_8), true);
            send(lines);
        }

        Server send(String... lines) {
            for (String line : lines) {
                in.println(line);
            }
            return this;
        }

        /** Reads the output until it holds text. */
        void until(String text) throws IOException {
            for (String line; !seen.toString().contains(text) && (line = out.readLine()) != null; ) {
                seen.append(line).append('\n');
            }
        }

        /** Types stop and returns all the server printed. */
        String stop() throws Exception {
            send("stop");
            in.close();
            out.lines().forEach(line -> seen.append(line).append('\n'));
            process.waitFor();
            return seen.toString();
        }
    }

    private Path file(String name) {
        return dir.resolve("plugins/BraviRia/" + name);
    }

    private void write(String name, String text) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    private Map<String, Object> read(String name) throws IOException {
        return new Yaml().load(Files.readString(file(name)));
    }

    private static int count(String out, String text) {
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void firstStartCreatesFilesFormatsChatAndSaysGoodbye() throws Exception {
        String out = new Server("join alice", "alice: hi").stop();
        assertTrue(out.contains("\nalice: hi\n"), out);
        assertTrue(out.contains("[BraviRia] Goodbye"), out);
        assertEquals(Map.of("global", Map.of("enabled", true, "debug", false)), read("config.yml"));
        assertTrue(Files.exists(file("formats.yml")));
    }

    @Test
    void addgroupWizardSavesGroupThatFormatsChat() throws Exception {
        String out = new Server("join alice", "perm alice ccf.commands", "alice: /ccf addgroup", "alice: vip",
                "alice: &4%p&f: %m", "alice: yes", "join bob", "perm bob ccf.vip", "bob: 100% sure").stop();
        assertTrue(out.contains("[alice] \u00a7aColor's codes:"), out);
        assertTrue(out.contains("[alice] \u00a74Nickname\u00a7f: Message"), out);
        assertTrue(out.contains("[alice] \u00a76ccf.vip"), out);
        assertEquals(Map.of("format", "&4%p&f: %m"), read("formats.yml").get("vip"));
        assertTrue(out.contains("\n\u00a74bob\u00a7f: 100% sure\n"), out);
        assertFalse(out.contains("<alice>"), out);
    }

    @Test
    void addgroupWizardEndsOnExitNoTakenNameAndQuit() throws Exception {
        write("formats.yml", "vip: {format: '%p: %m'}");
        String out = new Server("join alice", "join bob", "perm alice ccf.commands", "perm bob ccf.commands",
                "alice: /ccf addgroup", "bob: /ccf addgroup", "alice: exit",
                "bob: /ccf addgroup", "bob: vip",
                "alice: /ccf addgroup", "alice: new", "alice: %p", "alice: no",
                "alice: /ccf addgroup", "quit alice", "bob: /ccf addgroup").stop();
        assertTrue(out.contains("[bob] \u00a7a[CCF] Another user is currently creating group."), out);
        assertEquals(2, count(out, "[alice] \u00a7aCreation canceled"), out);
        assertTrue(out.contains("[bob] \u00a7cGroup is already created"), out);
        assertEquals(3, count(out, "[alice] \u00a7a[CCF] Group creation started"), out);
        assertEquals(2, count(out, "[bob] \u00a7a[CCF] Group creation started"), out);
        assertEquals(Set.of("vip"), read("formats.yml").keySet());
    }

    @Test
    void malformedFormatsIsLoggedAndChatFallsBack() throws Exception {
        write("formats.yml", "a: [");
        String out = new Server("join alice", "perm alice ccf.a", "alice: hi").stop();
        assertTrue(out.contains("[SEVERE] Error while loading base"), out);
        assertTrue(out.contains("\nalice: hi\n"), out);
    }
}
