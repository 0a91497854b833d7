/*
 * Checks MediaFile's extension table and the MIME types parsed from the mimetype XML resource.
 */
package com.welbetec.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileTypesTest extends AppTestBase {

	@Test
	public void mediaFileTypesIgnoreCaseAndMarkLockedFiles() {
		assertEquals("audio/mpeg", MediaFile.getFileType("/sdcard/Song.MP3").mimeType);
		assertEquals(MediaFile.FILE_TYPE_LOCKED, MediaFile.getFileType("/sdcard/photo.jpg.dflock").fileType);
		// .txt isn't in MediaFile's table, so it comes back as kind 0, unknown.
		assertEquals(0, MediaFile.getFileType("/sdcard/notes.txt").fileType);
		// A name with no dot also gets the unknown entry with a null MIME type.
		assertNull(MediaFile.getFileType("/sdcard/folder").mimeType);
	}

	@Test
	public void typeParserFallsBackToMimetypeXmlLessTheLeftOutExtensions() throws Exception {
		TypeParser types = new XMLParser().fromXmlResource(app.getResources().getXml(R.xml.mimetype));
		// The XML lookup ignores case here, just as MediaFile does.
		assertEquals("application/pdf", types.getMimeType("report.PDF"));
		assertEquals("audio/x-ms-wma", types.getMimeType("song.wma"));
		// clip.flv is expected to find no type.
		assertNull(types.getMimeType("clip.flv"));
	}
}
