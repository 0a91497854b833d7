package com.welbetec.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileTypesTest extends AppTestBase {

	@Test
	public void mediaFileTypesAudioVideoImagesAndLockedFiles() {
		assertEquals("audio/mpeg", MediaFile.getFileType("/sdcard/Song.MP3").mimeType);
		assertEquals("video/mp4", MediaFile.getFileType("/sdcard/clip.mp4").mimeType);
		assertEquals("image/jpeg", MediaFile.getFileType("/sdcard/photo.jpg").mimeType);
		assertEquals(47, MediaFile.getFileType("/sdcard/photo.jpg.dflock").fileType);
		assertEquals(0, MediaFile.getFileType("/sdcard/notes.txt").fileType);
		assertNull(MediaFile.getFileType("/sdcard/folder").mimeType);
	}

	@Test
	public void typeParserFallsBackToMimetypeXmlLessTheLeftOutExtensions() throws Exception {
		TypeParser types = new XMLParser().fromXmlResource(app.getResources().getXml(R.xml.mimetype));
		assertEquals("application/pdf", types.getMimeType("report.PDF"));
		assertEquals("audio/x-ms-wma", types.getMimeType("song.wma"));
		assertNull(types.getMimeType("clip.flv"));
		assertNull(types.getMimeType("notes.unknown"));
	}
}
