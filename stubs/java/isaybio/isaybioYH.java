package isaybio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for isaybio.isaybioYH, the converter from the vendor's ISB audio to WAV that
 * util/ContentParser.convertIsbToWav calls. The stand-in server serves the teacher audio as plain
 * WAV bytes (16 kHz, 16-bit mono PCM) under the .isb name, so converting is checking that the
 * input is a RIFF/WAVE file and copying it to the WAV path.
 */
public class isaybioYH {

	/**
	 * Writes the WAV at wavPath. Returns 0 when it is there (also when both paths name the same
	 * file, which is then left untouched), -1 when the input is missing or not a WAV file, or the
	 * copy fails.
	 */
	public int YHISBTOWAV(String isbPath, String wavPath) {
		File in = new File(isbPath);
		File out = new File(wavPath);
		try {
			if (!in.isFile()) {
				return -1;
			}
			if (in.getCanonicalPath().equals(out.getCanonicalPath())) {
				return 0;
			}
			InputStream is = new FileInputStream(in);
			try {
				byte[] buf = new byte[8192];
				int n = is.read(buf, 0, 12);
				if (n < 12 || !new String(buf, 0, 4, "US-ASCII").equals("RIFF")
						|| !new String(buf, 8, 4, "US-ASCII").equals("WAVE")) {
					return -1;
				}
				OutputStream os = new FileOutputStream(out);
				try {
					do {
						os.write(buf, 0, n);
					} while ((n = is.read(buf)) > 0);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			return 0;
		} catch (IOException e) {
			out.delete();
			return -1;
		}
	}
}
