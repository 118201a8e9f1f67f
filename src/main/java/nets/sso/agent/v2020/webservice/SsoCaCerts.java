package nets.sso.agent.v2020.webservice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The 'ssocacerts' keystore in the user's home that InstallSsoCaCerts writes.
 */
public class SsoCaCerts {

	private static SsoCaCerts instance = null;

	private byte[] bytesSsoCaCerts;

	private SsoCaCerts() throws IOException {
		reload();
	}

	static File getFile() {
		return new File(System.getProperty("user.home") + File.separatorChar + "ssocacerts");
	}

	/**
	 * Null while the file does not exist; the next call looks again.
	 */
	public static synchronized SsoCaCerts getInstance() {
		if (instance == null && getFile().isFile()) {
			try {
				instance = new SsoCaCerts();
			} catch (IOException e) {
				return null;
			}
		}
		return instance;
	}

	public byte[] getBytesSsoCaCerts() {
		return this.bytesSsoCaCerts;
	}

	public synchronized void reload() throws IOException {
		File file = getFile();
		this.bytesSsoCaCerts = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
