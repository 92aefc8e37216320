/*
 * Tests for Updater, each run in a child JVM whose working folder is a JUnit temporary directory.
 * The helper install lays down an "old" installation, update writes a "new" source tree under a
 * chosen base, run launches the child and captures its merged output and exit code, and assertions
 * then check file contents and the order of logged stub commands.
 */
package com.solderia.broker.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts Updater in a child JVM whose working folder is a temporary installation, with
 * stubs/sc as the service command.
 */
class UpdaterTest {

	/**
	 * Resolved against the test JVM's working folder, so the tests expect to start from the
	 * project root.
	 */
	private static final Path STUBS = Paths.get("stubs").toAbsolutePath();
	private static final String SC = STUBS.resolve("sc").toString();
	/** Installed files that an update replaces. */
	private static final List<String> MOVED = List.of("broker.jar", "lib/x/a.jar", "lmsettings/s", "run.sh");

	@TempDir
	Path dir;

	/**
	 * Set by run from the child's exit status, so read it only after run returns.
	 */
	private int exit;

	@Test
	void updatesFromGivenSourceAndKeepsBackup() throws Exception {
		install();
		Path source = update("given/", true);
		String out = run(Map.of(), SC, "broker", source.toString());
		for (String file : MOVED) {
			assertEquals("new", read(file));
			assertEquals("old", read("update/backup/" + file));
		}
		assertEquals("self", read("Updater.jar"));
		assertEquals("old", read("settings.sh"));
		assertEquals("old", read("logs/a.log"));
		String config = read("config.properties");
		assertTrue(config.contains("serviceName=broker") && config.contains("Version=2.0"), config);
		// Checks that the service is stopped before any file is moved to backup.
		assertTrue(out.indexOf("sc stop broker") >= 0 && out.indexOf("sc stop broker") < out.indexOf("Moving files to backup"), out);
		assertTrue(out.strip().endsWith("sc start broker"), out);
	}

	@Test
	void takesSourceFromUpdateFolder() throws Exception {
		install();
		// The source lies under update/update/<version>/ and no source path is passed, so Updater
		// must locate it itself.
		update("update/update/v2/", true);
		run(Map.of(), SC, "broker");
		assertEquals("new", read("lib/x/a.jar"));
		assertEquals("old", read("update/backup/lib/x/a.jar"));
	}

	@Test
	void restoresBackupWhenAStepFails() throws Exception {
		install();
		// The source is given no config.properties, which is what this test relies on to make a
		// step fail.
		update("update/update/v2/", false);
		// A file that exists only in the source must be gone after the restore.
		write("update/update/v2/lib/added.jar", "new");
		// A stale file already in the backup folder must not be copied back into the installation.
		write("update/backup/lib/earlier.jar", "older");
		String out = run(Map.of(), SC, "broker");
		assertTrue(out.contains("Restoring from backup"), out);
		assertEquals("old", read("broker.jar"));
		assertEquals("old", read("lib/x/a.jar"));
		assertEquals("Version=1.0", read("config.properties"));
		assertFalse(Files.exists(dir.resolve("lib/added.jar")));
		assertFalse(Files.exists(dir.resolve("lib/earlier.jar")));
		// Restoring must leave the source tree untouched.
		assertEquals("new", read("update/update/v2/lib/x/a.jar"));
		assertTrue(out.strip().endsWith("sc start broker"), out);
	}

	@Test
	void exitsWithoutServiceName() throws Exception {
		install();
		update("update/update/v2/", true);
		run(Map.of(), SC);
		// 255 is the expected exit status when only the service command is given.
		assertEquals(255, exit);
		assertEquals("old", read("broker.jar"));
		assertFalse(Files.exists(dir.resolve("update/backup")));
	}

	@Test
	void printsErrorWithoutUpdateFolder() throws Exception {
		install();
		String out = run(Map.of(), SC, "broker");
		// With no update folder the error is printed, and the service is never stopped.
		assertTrue(out.contains("NoSuchFileException"), out);
		assertFalse(out.contains("sc stop"), out);
		assertEquals("old", read("broker.jar"));
	}

	@Test
	void refreshesWindowsDescriptionAndUninstaller() throws Exception {
		install();
		update("update/update/v2/", true);
		// Putting the stubs folder first on PATH makes the bare name sc resolve to the stub; the
		// UTF-8 locale matches how run decodes output containing the © sign.
		String out = run(Map.of("PATH", STUBS + ":" + System.getenv("PATH"), "LC_ALL", "C.UTF-8"),
				"-Dos.name=Windows", "sc", "o'brien");
		assertTrue(out.contains("sc description o'brien \"Examplesoft © Broker 2.0\""), out);
		// The single quote in the name is doubled, as PowerShell requires inside single-quoted
		// strings.
		assertTrue(out.contains("$_.DisplayName -eq 'o''brien'} | Set-ItemProperty -Name 'DisplayVersion' -Value '2.0'"), out);
		assertTrue(out.contains("sc start o'brien"), out);
	}

	private void install() throws IOException {
		write("Updater.jar", "self");
		write("settings.sh", "old");
		write("logs/a.log", "old");
		write("config.properties", "Version=1.0");
		for (String file : MOVED) {
			write(file, "old");
		}
	}

	private Path update(String base, boolean withConfig) throws IOException {
		for (String file : MOVED) {
			write(base + file, "new");
		}
		write(base + "settings.sh", "new");
		write(base + "Updater.jar", "new");
		if (withConfig) {
			write(base + "config.properties", "Version=2.0");
		}
		// Returns the absolute source folder, for tests that pass it to Updater explicitly.
		return dir.resolve(base);
	}

	private void write(String file, String text) throws IOException {
		Files.createDirectories(dir.resolve(file).getParent());
		Files.writeString(dir.resolve(file), text);
	}

	private String read(String file) throws IOException {
		// Strip so a trailing newline written by a stub or Updater does not break equality checks.
		return Files.readString(dir.resolve(file)).strip();
	}

	/** Arguments starting with -D go to the child JVM, the rest to Updater. */
	private String run(Map<String, String> env, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Paths.get("target/classes").toAbsolutePath().toString()));
		List<String> updaterArgs = new ArrayList<>(List.of(Updater.class.getName()));
		for (String arg : args) {
			(arg.startsWith("-D") ? command : updaterArgs).add(arg);
		}
		command.addAll(updaterArgs);
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		pb.environment().putAll(env);
		Process process = pb.start();
		// Read to the end: the updater does not wait for every process it starts.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Waited for only after output hits end of stream.
		exit = process.waitFor();
		return out;
	}
}
