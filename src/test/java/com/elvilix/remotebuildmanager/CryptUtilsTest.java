/*
 * Builds a zip on the fly and checks CryptUtils.compareCRC against it, to show that a jar is
 * paired with the entry carrying its whole name, not with another entry whose name merely ends the
 * same way.
 */
package com.elvilix.remotebuildmanager;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.elvilix.remotebuildmanager.TestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CryptUtilsTest {

	/**
	 * Arguments come in pairs, entry name then content, and each call rewrites package.zip in dir;
	 * an odd count fails on the last name's missing content.
	 */
	private static File zip(File dir, String... namesAndContents) throws Exception {
		File zip = new File(dir, "package.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes());
				out.closeEntry();
			}
		}
		return zip;
	}

	@Test
	public void compareCRCMatchesTheEntryWithTheJarsWholeName() throws Exception {
		File dir = tempDir();
		File jar = new File(dir, "a.jar");
		write(jar, "jar a");
		File[] jars = {jar};
		// a.jar holds "jar a". Here lib/a.jar holds the same text, so the result is false. In the
		// next line lib/a.jar differs ("changed"), so the result is true, even though lib/xa.jar,
		// whose name also ends in a.jar, now holds "jar a".
		assertFalse(CryptUtils.compareCRC(jars, zip(dir, "lib/xa.jar", "jar xa", "lib/a.jar", "jar a").getPath()));
		assertTrue(CryptUtils.compareCRC(jars, zip(dir, "lib/xa.jar", "jar a", "lib/a.jar", "changed").getPath()));
	}
}
