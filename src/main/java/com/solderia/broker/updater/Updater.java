/*
 * Replaces the installed files in the working directory with an update while a service is stopped.
 * main stops the service through the supplied command, moves the selected files into
 * update/backup, moves the same kinds of files from the source directory into place, writes the
 * service name into config.properties and, on Windows, refreshes the service description and
 * uninstaller version, then starts the service again. All file transfers go through moveDir, which
 * walks a tree and moves only files whose first path segment passes isFileToUpdate. If any step
 * after the backup throws, the update's files are moved back to the source directory and the
 * backed-up files back into place before the restart.
 */
package com.solderia.broker.updater;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class Updater {

	public final static String UPDATE_DIR = "update";
	/**
	 * Equal to UPDATE_DIR, so the default source is looked up under update/update.
	 */
	public final static String UNPACKED_DIR = "update";
	public final static String BACKUP = "backup";

	private final static String CONFIG_PROPERTIES = "config.properties";
	private final static String SERVICE_NAME_KEY = "serviceName";

    private static void backup() throws IOException {
        Path brokerDir = Paths.get(".");
        // The backup lives under update, a first-level name no filter accepts, so walking "."
        // never picks up earlier backups or the unpacked update itself.
        Path backupDir = brokerDir.resolve(Updater.UPDATE_DIR).resolve(Updater.BACKUP);
        Files.createDirectories(backupDir);
        // Files left there by an earlier update are deleted first, so a restore brings back only
        // the files moved now.
        visitFiles(backupDir, f -> f.toFile().delete());
        moveDir(brokerDir, backupDir);
    }

    private static void restore(Path sourcePath) throws IOException {
        Path brokerDir = Paths.get(".");
        Path backupDir = brokerDir.resolve(Updater.UPDATE_DIR).resolve(Updater.BACKUP);
        // The update's files go back to the source first, so none of them stays beside the old
        // ones. sourcePath is null when the backup did not finish and nothing was applied.
        if (sourcePath != null) {
            moveDir(brokerDir, sourcePath);
        }
        moveDir(backupDir, brokerDir);
    }

    /**
     * Each matching file is moved, not copied, so the source tree loses those files. Parent
     * folders are created on demand and existing targets are overwritten. An IOException is
     * rethrown unchecked, which ends the walk at the first failed file.
     */
    private static void moveDir(Path from, Path to) {
        visitFiles(from, f -> {
            // For example, from "." and f "./lib/a.jar" give "lib/a.jar", which is then resolved
            // under to.
            Path relative = from.relativize(f);
            Path target = to.resolve(relative);
            try {
                if (!Files.exists(target.getParent())) {
                    Files.createDirectories(target.getParent());
                }
                Files.move(f, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
    }

    private static void visitFiles(Path baseDir, Consumer<Path> fileConsumer) {
        // Symbolic links are followed, so linked directories are walked as if they were real ones.
        try (Stream<Path> stream = Files.walk(baseDir, FileVisitOption.FOLLOW_LINKS)) {
            stream
                    .filter(f -> isFileToUpdate(f, baseDir))
                    .forEach(fileConsumer);

        } catch (IOException e) {
           throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static boolean isFileToUpdate(Path f, Path baseDir) {
        if (Files.isDirectory(f)) {
            return false;
        }
        // Only the top segment decides. For "lib/x/y.jar" it is "lib", so everything under lib is
        // taken, while "logs/a.log" yields "logs" and is skipped.
        String firstLevelName = baseDir.relativize(f).getName(0).toString();
        return isRootJar(firstLevelName) ||
                isLib(firstLevelName) ||
                isLMSettings(firstLevelName) ||
                isConfigProps(firstLevelName) ||
                isBashScript(firstLevelName);
    }

    private static boolean isBashScript(String name) {
        // settings.sh is never moved, so the installed copy stays in place during both backup and
        // update.
        return name.endsWith(".sh") && !name.equals("settings.sh");
    }

    private static boolean isConfigProps(String name) {
        return name.equals(CONFIG_PROPERTIES);
    }

    private static boolean isLMSettings(String name) {
        return name.equals("lmsettings");
    }

    private static boolean isLib(String name) {
        return name.equals("lib");
    }

    private static boolean isRootJar(String name) {
        // Updater.jar is excluded, so the running updater never moves its own jar.
        return name.endsWith(".jar") && !name.equals("Updater.jar");
    }

    public static void main(String[] args) {
		// Needs at least the service command and the service name; otherwise it exits with -1
		// before touching any file.
		if (args.length < 2) {
			System.exit(-1);
		}
		
		String command =  args[0];
		String serviceName = args[1];
        try {
            // An optional third argument replaces the default lookup under update/update.
            Path sourcePath = args.length > 2 ? Paths.get(args[2]) : findSourceDir();

            System.out.println("Starting update at " + DateTimeFormatter.ISO_DATE_TIME.format(LocalDateTime.now()));
            System.out.println("Stopping service");
            // The stop command is awaited before any file is moved.
            service(command, "stop", serviceName);
            Path applied = null;
            try {
                //move all install files to update/backup
                System.out.println("Moving files to backup");
                backup();

                System.out.println("Applying update");
                applied = sourcePath;
                applyUpdateFiles(sourcePath);

                System.out.println("Restoring service name");
                String version = updateServiceName(serviceName);

                if (windows()) {
                    updateWinServiceDescription(serviceName, version);
                    updateWinUninstallerInfo(serviceName, version);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Restoring from backup");
                try {
                    restore(applied);
                } catch (Exception restoreFailure) {
                    // A file that cannot be moved back ends the restore, but the service is still
                    // started below.
                    restoreFailure.printStackTrace();
                }
            }
            System.out.println("Starting service");
            service(command, "start", serviceName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	private static void updateWinUninstallerInfo(String name, String version) {
        System.out.println("Updating uninstaller DisplayVersion to " + version);
		try {
            String script = "Get-ChildItem HKLM:\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall | Get-ItemProperty -Name 'DisplayName' -ErrorAction SilentlyContinue | Where-Object {$_.DisplayName -eq '%s'} | Set-ItemProperty -Name 'DisplayVersion' -Value '%s'";

			// Apostrophes are doubled so the name or version cannot end the quoted PowerShell
			// literal.
			script = String.format(script, psQuote(name), psQuote(version));
			ProcessBuilder pb = new ProcessBuilder("powershell", "-Command", script)
					.redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT);
			// The process is started but not awaited, so its result only shows in the inherited
			// output.
			pb.start();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// escapes a value for use inside a single-quoted PowerShell string
	private static String psQuote(String value) {
		// For example, "a'b" becomes "a''b". Null stays null, which String.format then prints as
		// "null".
		return value == null ? null : value.replace("'", "''");
	}

	private static boolean windows() {
		// Matches any os.name containing "win", ignoring case.
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	private static void updateWinServiceDescription(String serviceName, String version) {
		try {
			System.out.println("Updating Broker service Description");
			// The description argument carries literal quotes. version is null when
			// config.properties has no Version key, and this process is not awaited either.
			ProcessBuilder pb = new ProcessBuilder("sc", "description", serviceName, "\"Examplesoft © Broker " + version + "\"")
					.redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT);
			pb.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static Path findSourceDir() throws IOException {
		Path unpackedDir = Paths.get(UPDATE_DIR, UNPACKED_DIR);
		try (Stream<Path> files = Files.list(unpackedDir)) {
			// Takes whichever entry Files.list yields first, with no guaranteed order. An empty
			// folder raises an unchecked exception, and a missing one raises an IOException.
			Optional<Path> dir = files.findAny();
			if (dir.isPresent()) {
				return dir.get();
			}
		}
		throw new RuntimeException("No files found in " + unpackedDir.toAbsolutePath());
	}

	private static String updateServiceName(String serviceName) throws IOException {
		Properties props = new Properties();
		// Because this runs after applyUpdateFiles, it reads the config.properties that was just
		// moved in from the update.
		try (FileInputStream is = new FileInputStream(CONFIG_PROPERTIES)) {
			props.load(is);
		}
		props.setProperty(SERVICE_NAME_KEY, serviceName);
		try (FileOutputStream out = new FileOutputStream(CONFIG_PROPERTIES)) {
			// store rewrites the whole file, dropping the original comments and key order and
			// adding a timestamp comment.
			props.store(out, "");
		}
		return props.getProperty("Version");
	}

	/**
	 * Runs the given service command and waits for it to finish.
	 * 
	 * @param command service command line, e.g. script, action (start/stop) and service name
	 * @throws IOException
	 */
	private static void service(String ... command) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		Process process = pb.start();
		try {
			// Blocks until the command exits; its exit code is not checked.
			process.waitFor();
		} catch (InterruptedException ignore) {
            System.out.println("Ignore interruption from the main process shutdown");
		}
	}


	private static void applyUpdateFiles(Path sourcePath) throws IOException {
        // Moves matching files from the source into the working directory, where backup has
        // already emptied those paths.
        moveDir(sourcePath, Paths.get("."));
	}

}
