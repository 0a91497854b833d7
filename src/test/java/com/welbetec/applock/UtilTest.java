/*
 * Checks size formatting and SortUtils' two file comparators on fixed inputs.
 */
package com.welbetec.applock;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void formatSizeGivesUnitsAndCommas() {
		// Zero shows as a bare "0", with no unit.
		assertEquals("0", Util.formatSize(0));
		assertEquals("1,023 B", Util.formatSize(1023));
		// Just under 1 MB still shows as whole KB, with no decimals.
		assertEquals("1,023 KB", Util.formatSize(1023 * 1024 + 1023));
		// MB keeps two decimals: 585 KB is 0.571 MB, so 1234 MB plus 585 KB shows as "1,234.57
		// MB".
		assertEquals("1,234.57 MB", Util.formatSize(1234 * 1024 * 1024 + 585 * 1024));
	}

	@Test
	public void namesSortIgnoringCaseWithPrefixesFirst() {
		File[] files = { new File("b"), new File("ab"), new File("A.txt"), new File("a") };
		Arrays.sort(files, new SortUtils.CompratorByName());
		// Case is ignored, and a name that is a prefix of another sorts first, so a comes before
		// A.txt and A.txt before ab.
		assertEquals("[a, A.txt, ab, b]", Arrays.toString(files));
	}

	@Test
	public void typesSortAFileWhoseNameEndsWithADotAsOneWithoutExtension() throws Exception {
		// "b." has an empty extension, so it sorts with c, which has none, ahead of the .txt file.
		File[] files = { dir.newFile("b."), dir.newFile("a.txt"), dir.newFile("c") };
		Arrays.sort(files, new SortUtils.CompratorByType());
		assertEquals(Arrays.asList("b.", "c", "a.txt"), Arrays.stream(files).map(File::getName).toList());
	}
}
