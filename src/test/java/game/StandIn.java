/*
 * Starts a separate JVM that runs stubs/GameServer.java as a single source file, with the given
 * settings ahead of the file name, and collects its merged stdout and stderr. The constructor
 * blocks until the first line arrives, and that line must contain "listening". A daemon thread
 * then appends each later line to lines under that list's lock, which await also takes while it
 * scans. await polls every 50 ms for up to 15 seconds. close destroys the process and waits for it
 * to end.
 */
package game;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: runs stubs/GameServer.java on this machine and keeps the lines it prints. */
final class StandIn implements AutoCloseable {
	private final Process process;
	final List<String> lines = new ArrayList<String>();

	StandIn(String... settings) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Options placed before the source file are taken by the launcher as JVM options, such as
		// -D system properties.
		cmd.addAll(Arrays.asList(settings));
		cmd.add("stubs/GameServer.java");
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		if (first == null || !first.contains("listening")) {
			throw new IllegalStateException("stand-in did not start: " + first);
		}
		Thread t = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					synchronized (lines) {
						lines.add(line);
					}
				}
			} catch (Exception e) {
				// 进程结束
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Waits until the stand-in has printed a line that contains every part. */
	String await(String... parts) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			synchronized (lines) {
				for (String line : lines) {
					if (Arrays.stream(parts).allMatch(line::contains)) {
						return line;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("stand-in never printed " + Arrays.toString(parts) + " in " + lines);
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
