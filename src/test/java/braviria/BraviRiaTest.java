/*
 * Each scenario runs against a separate JVM that runs StandInServer from the test's own classpath,
 * with the JUnit temporary folder as its working directory, so the plug-in's files land in
 * plugins/BraviRia there. Server types lines into the process's stdin and collects its merged
 * stdout and stderr in seen. until blocks on that output, and stop types stop, drains the rest and
 * returns everything printed. Tests may write YAML files first, then check fragments or counts of
 * the output and the files read back with SnakeYAML. Where a file changes mid-run, until has to
 * come before the write, since the process reads its input at its own pace.
 */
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
    /**
     * JUnit gives each test a fresh folder, so no test sees another's config.yml or formats.yml.
     */
    @TempDir
    Path dir;

    private final class Server {
        private final Process process;
        private final BufferedReader out;
        private final PrintWriter in;
        /**
         * Shared by until and stop, so the text returned by stop also holds the lines that until
         * already consumed.
         */
        private final StringBuilder seen = new StringBuilder();

        Server(String... lines) throws IOException {
            // Uses the same java binary and classpath as the test JVM so the plug-in and its
            // plugin.yml are found; merging stderr puts logged stack traces into the checked
            // output too.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "org.bukkit.plugin.java.StandInServer")
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            // After 60 seconds the process is killed, which ends a blocked readLine or waitFor
            // instead of hanging the test.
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
            // seen is checked before each read, so text already seen returns at once; on end of
            // output the loop also ends without error, leaving the missing text to fail a later
            // assertion.
            for (String line; !seen.toString().contains(text) && (line = out.readLine()) != null; ) {
                seen.append(line).append('\n');
            }
        }

        /** Types stop and returns all the server printed. */
        String stop() throws Exception {
            send("stop");
            // Closing stdin ends the server's input loop even if it never reads the stop line.
            in.close();
            // Reads until the process closes its output, which happens when it exits.
            out.lines().forEach(line -> seen.append(line).append('\n'));
            process.waitFor();
            return seen.toString();
        }
    }

    private Path file(String name) {
        // Matches the plug-in's data folder, which the server makes as plugins/<name> relative to
        // its working directory, dir.
        return dir.resolve("plugins/BraviRia/" + name);
    }

    private void write(String name, String text) throws IOException {
        // The folder has to exist before the server's first start so files can be written ahead of
        // it.
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    private Map<String, Object> read(String name) throws IOException {
        return new Yaml().load(Files.readString(file(name)));
    }

    private static int count(String out, String text) {
        // The -1 limit keeps trailing empty pieces: "ab ab" split on "ab" gives "", " ", "", so 3
        // - 1 = 2; quote keeps the brackets in the texts from acting as regex syntax.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void firstStartCreatesFilesFormatsChatAndSaysGoodbye() throws Exception {
        String out = new Server("join alice", "alice: hi").stop();
        assertTrue(out.contains("\nalice: hi\n"), out);
        assertTrue(out.contains("[BraviRia] Goodbye"), out);
        // The whole file must equal these defaults, so first start writes no other keys.
        assertEquals(Map.of("global", Map.of("enabled", true, "debug", false)), read("config.yml"));
        assertTrue(Files.exists(file("formats.yml")));
    }

    @Test
    void commandsListUnknownWordAndRefuseOpWithoutPermission() throws Exception {
        write("config.yml", "global: {enabled: true, debug: true}");
        // Lines not shaped as "name: text" or join, op, perm and quit go to the console as
        // commands.
        String out = new Server("ccf", "braviria", "ccf foo", "join bob", "op bob", "bob: /ccf", "bob: /ccf").stop();
        assertEquals(2, count(out, "[CONSOLE] \u00a7a[CCF] Commands:"), out);
        assertTrue(out.contains("[CONSOLE] \u00a7a[CCF] Unknown command"), out);
        assertEquals(2, count(out, "[bob] \u00a7cYou don't have permission."), out);
        // The second command finds bob op again.
        assertEquals(2, count(out, "Player is op. Disabling op"), out);
    }

    @Test
    void addgroupWizardSavesGroupThatFormatsChat() throws Exception {
        // bob's "100% sure" checks that a % in the message survives, since the server hands the
        // event's format to String.format with the name and message as arguments.
        String out = new Server("join alice", "perm alice ccf.commands", "alice: /ccf addgroup", "alice: vip",
                "alice: &4%p&f: %m", "alice: yes", "join bob", "perm bob ccf.vip", "bob: 100% sure").stop();
        assertTrue(out.contains("[alice] \u00a7aColor's codes:"), out);
        assertTrue(out.contains("[alice] \u00a74Nickname\u00a7f: Message"), out);
        assertTrue(out.contains("[alice] \u00a76ccf.vip"), out);
        assertEquals(Map.of("format", "&4%p&f: %m"), read("formats.yml").get("vip"));
        assertTrue(out.contains("\n\u00a74bob\u00a7f: 100% sure\n"), out);
        // alice's wizard answers are typed as chat; no "<alice>" line means none were printed in
        // the server's default format.
        assertFalse(out.contains("<alice>"), out);
    }

    @Test
    void addgroupWizardEndsOnExitNoTakenNameAndQuit() throws Exception {
        write("formats.yml", "vip: {format: '%p: %m'}");
        // alice starts three times and bob twice: bob is refused while alice's first run is open,
        // then his own run stops on the taken name vip, and his last start works only once alice's
        // quit has ended her third run.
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
    void lastMatchingGroupWinsAndOpIsNoGroup() throws Exception {
        write("config.yml", "global: {enabled: true, debug: true}");
        // x holds a, c and d; the expected "C x: hi" shows c winning over a, with d, which has no
        // format, not used.
        write("formats.yml", "a: {format: 'A %p: %m'}\nb: {format: 'B %p: %m'}\nc: {format: 'C %p: %m'}\nd: {}");
        String out = new Server("join x", "perm x ccf.a", "perm x ccf.c", "perm x ccf.d", "x: hi", "join y", "y: hi",
                "join z", "op z", "perm z ccf.d", "z: hi", "z: hi").stop();
        assertTrue(out.contains("\nC x: hi\n"), out);
        assertTrue(out.contains("\ny: hi\n"), out);
        assertEquals(2, count(out, "\nz: hi\n"), out);
        // The second message finds z op again.
        assertEquals(2, count(out, "Player is op. Disabling op"), out);
    }

    @Test
    void reloadRereadsFormatsAndConfig() throws Exception {
        write("formats.yml", "a: {format: 'A %p: %m'}");
        Server server = new Server("join x", "perm x ccf.a", "x: one");
        // Waiting here ensures "one" was handled before formats.yml is rewritten.
        server.until("A x: one");
        write("formats.yml", "a: {format: 'B %p: %m'}");
        // The config rewrite must come after "two" is printed with the reloaded formats.
        server.send("ccf reload", "x: two").until("B x: two");
        write("config.yml", "global: {enabled: false}");
        String out = server.send("ccf reload", "x: three").stop();
        assertTrue(out.contains("\nB x: two\n"), out);
        // With enabled false after reload, chat goes out in the server's default "<name> message"
        // form.
        assertTrue(out.contains("\n<x> three\n"), out);
    }

    @Test
    void configEditsAreKeptAtStart() throws Exception {
        write("config.yml", "global: {enabled: false, debug: true}");
        String out = new Server("join alice", "alice: hi").stop();
        assertTrue(out.contains("Debug enabled. To disable edit config"), out);
        assertTrue(out.contains("\n<alice> hi\n"), out);
        // The file read back must still hold the values written before start, so startup doesn't
        // overwrite them with defaults.
        assertEquals(Map.of("global", Map.of("enabled", false, "debug", true)), read("config.yml"));
    }

    @Test
    void malformedFormatsIsLoggedAndChatFallsBack() throws Exception {
        // An unclosed flow sequence makes the YAML malformed, so group a never loads despite
        // alice's ccf.a.
        write("formats.yml", "a: [");
        String out = new Server("join alice", "perm alice ccf.a", "alice: hi").stop();
        assertTrue(out.contains("[SEVERE] Error while loading base"), out);
        assertTrue(out.contains("\nalice: hi\n"), out);
    }
}
