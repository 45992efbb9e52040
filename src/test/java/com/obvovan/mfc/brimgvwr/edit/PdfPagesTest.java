/*
 * Tests both directions between PDFs and JPEG pages. Extraction goes through the app's shared
 * converter with an event listener and checks the .jpq files byte for byte against the JPEGs that
 * went in; building goes through BrPDFCreate and is read back with EditPDF.getJpgfromPDF.
 * writeOtherPdf hand-builds PDFs in a layout BrPDFCreate does not produce, so the reader is tested
 * on more than its own output. A @Before step empties the shared document list first.
 */
package com.obvovan.mfc.brimgvwr.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.obvovan.mfc.brimgvwr.AppTest;
import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

/** PDF pages: extraction (PDFToJpgConvert, native pdfe) and building (BrPDFCreate). */
public class PdfPagesTest extends AppTest {
	private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

	@Before
	public void emptyDocumentList() {
		// Documents registered by other tests would otherwise remain in the shared list.
		BrImageApp.getDInfoListInstance().clear();
	}

	/** Three JPEG pages of different sizes and colours. */
	private File[] jpegs(String ext) {
		File[] pages = new File[3];
		for (int i = 0; i < pages.length; i++) {
			// Pages go under src, apart from any PDF they are built into.
			pages[i] = new File(mStorage, "src/p" + (i + 1) + ext);
			// Sizes run 40 x 60, 60 x 50 and 80 x 40, so every page's bytes differ.
			writeJpeg(pages[i], 40 + 20 * i, 60 - 10 * i, COLORS[i]);
		}
		return pages;
	}

	public static byte[] bytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Writes a PDF in another producer's layout: eol after "stream", /Length as an indirect object,
	 * the filter in an array, each page's resources inherited from its own Pages node under the root
	 * (nested Kids). No images gives a PDF without pages.
	 */
	public static void writeOtherPdf(File pdf, String eol, String filter, byte[]... images) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		int n = images.length;
		// 1 catalog, 2 root Pages, then per page: Pages node, page, image, length, content
		StringBuilder kids = new StringBuilder();
		// Example with two images: the root's Kids list 3 and 8, the Pages nodes of pages one and
		// two.
		for (int i = 0; i < n; i++) {
			kids.append(3 + 5 * i).append(" 0 R ");
		}
		// The second line holds two bytes above 127, the usual mark of a binary PDF.
		put(out, "%PDF-1.7\n%\u00e2\u00e3\n");
		obj(out, offsets, 1, "<</Type/Catalog/Pages 2 0 R>>");
		obj(out, offsets, 2, "<</Type/Pages/Count " + n + "/Kids[" + kids + "]>>");
		for (int i = 0; i < n; i++) {
			int o = 3 + 5 * i;
			// Resources sit on the page's own Pages node, not on the page, so a reader must find
			// them through Parent.
			obj(out, offsets, o, "<</Type/Pages/Parent 2 0 R/Count 1/Kids[" + (o + 1) + " 0 R]"
					+ "/Resources<</ProcSet[/PDF/ImageC]/XObject<</Im0 " + (o + 2) + " 0 R>>>>>>");
			obj(out, offsets, o + 1, "<</Type/Page/Parent " + o + " 0 R/MediaBox[0 0 100 100]/Contents " + (o + 4) + " 0 R>>");
			obj(out, offsets, o + 2, "<</Type/XObject/Subtype/Image/Width 10/Height 10/ColorSpace/DeviceRGB"
					+ "/BitsPerComponent 8/Filter" + filter + "/Length " + (o + 3) + " 0 R>>\nstream" + eol);
			// The image bytes go in unchanged, so a correct reader returns exactly these bytes.
			out.write(images[i], 0, images[i].length);
			// The same eol precedes endstream as follows stream.
			put(out, eol + "endstream\nendobj\n");
			obj(out, offsets, o + 3, String.valueOf(images[i].length));
			String content = "q 100 0 0 100 0 0 cm /Im0 Do Q";
			// The content stream draws Im0 scaled over the 100 x 100 page.
			obj(out, offsets, o + 4, "<</Length " + content.length() + ">>\nstream\n" + content + "\nendstream");
		}
		// startxref must hold the byte offset at which the table begins.
		int xref = out.size();
		// Entry 0 is the free head of the list, so the table has one entry more than there are
		// objects.
		StringBuilder x = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets) {
			// Each entry is exactly 20 bytes: 10-digit offset, space, 5-digit generation, space,
			// n, space, newline.
			x.append(String.format("%010d 00000 n \n", off));
		}
		x.append("trailer\n<</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
		put(out, x.toString());
		pdf.getParentFile().mkdirs();
		try {
			Files.write(pdf.toPath(), out.toByteArray());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts object num; a body ending in "stream..." is left open for the stream data. */
	private static void obj(ByteArrayOutputStream out, List<Integer> offsets, int num, String body) {
		// Missing slots are filled with 0 so that object num's offset always sits at index num -
		// 1.
		while (offsets.size() < num) {
			offsets.add(0);
		}
		offsets.set(num - 1, out.size());
		// A body that opens a stream gets no endobj; the caller writes the data, then endstream
		// and endobj.
		put(out, num + " 0 obj\n" + body + (body.contains("\nstream") && !body.endsWith("endstream") ? "" : "\nendobj\n"));
	}

	private static void put(ByteArrayOutputStream out, String s) {
		// ISO-8859-1 turns each char below 256 into one byte, so the header's two high chars
		// become single bytes.
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	/** Image data that is not a JPEG: deflated pixels. */
	public static byte[] flatePixels() {
		Deflater deflater = new Deflater();
		// 300 zero bytes, one 10 x 10 RGB image.
		deflater.setInput(new byte[10 * 10 * 3]);
		deflater.finish();
		byte[] buf = new byte[1000];
		// The buffer is cut to the length deflate produced.
		return Arrays.copyOf(buf, deflater.deflate(buf));
	}

	/** Each page's JPEG as EditPDF.getJpgfromPDF locates it in the PDF. */
	public static byte[][] pagesOf(File pdf) throws Exception {
		byte[] data = bytes(pdf);
		EditPDF.PageInfo[] info = EditPDF.getJpgfromPDF(BrImageApp.getInstance(), pdf);
		byte[][] pages = new byte[info.length][];
		for (int i = 0; i < info.length; i++) {
			// Offsets and lengths are narrowed to int for the copy; the test PDFs are far below 2
			// GB.
			pages[i] = Arrays.copyOfRange(data, (int) info[i].offset, (int) (info[i].offset + info[i].length));
		}
		return pages;
	}

	/** A PDF document as the list's search registers it. */
	private static DocumentInfo document(File pdf) {
		DocumentInfo dInfo = new DocumentInfo(pdf, BrImageApp.getInstance());
		dInfo.setFile(pdf.toString());
		// The page count starts at -1; a successful conversion sets the real count, as
		// everyPageComesOutAsTheJpegThatWentIn checks.
		dInfo.setPageNumber(-1);
		// Registering it gives the document the key that convertPDFtoJPG is called with.
		BrImageApp.getDInfoListInstance().add(dInfo);
		return dInfo;
	}

	/**
	 * Converts the document as the app does, with a listener on the shared converter; checks the
	 * events and returns the EV_DONE result.
	 */
	private static int convert(DocumentInfo dInfo, int expectedPages) {
		List<int[]> events = new ArrayList<>();
		PDFToJpgConvert.AsyncResult listener = (ev, rc, page) -> events.add(new int[] {ev, rc, page});
		PDFToJpgConvert convert = BrImageApp.getPDFConvertInstance();
		// The listener goes on before the start so the first event is not missed.
		convert.addEventListener(listener);
		convert.convertPDFtoJPG(dInfo.getdInfoID());
		// EV_DONE ends every conversion, success or failure; earlier events stay in the list.
		waitFor(() -> !events.isEmpty() && events.get(events.size() - 1)[0] == PDFToJpgConvert.EV_DONE);
		convert.removeEventListener(listener);
		int rc = events.get(events.size() - 1)[1];
		// Success: EV_UPLOADED with the page count, one EV_GETIMAGE per page numbered from 1, then
		// EV_DONE; three pages give 5 events.
		if (rc == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_OK) {
			assertEquals(expectedPages + 2, events.size());
			assertArrayEquals(new int[] {PDFToJpgConvert.EV_UPLOADED, 0, expectedPages}, events.get(0));
			for (int p = 1; p <= expectedPages; p++) {
				assertArrayEquals(new int[] {PDFToJpgConvert.EV_GETIMAGE, 0, p}, events.get(p));
			}
		} else {
			// Failure: EV_DONE is the only event.
			assertEquals(1, events.size());
		}
		return rc;
	}

	@Test
	public void everyPageComesOutAsTheJpegThatWentIn() {
		File[] pages = jpegs(".jpg");
		File own = new File(mStorage, "Brother/Scan/Own.pdf");
		writePdf(own, pages);
		File other = new File(mStorage, "Brother/Other.pdf");
		// The other PDF holds page 3 then page 1, so the output order must follow its page tree.
		writeOtherPdf(other, "\n", "[/DCTDecode]", bytes(pages[2]), bytes(pages[0]));
		DocumentInfo ownDoc = document(own);
		DocumentInfo otherDoc = document(other);

		assertEquals(PDFToJpgConvert.CREATE_JPG_IMAGE_RC_OK, convert(ownDoc, 3));
		// Conversion sets the document's page count.
		assertEquals(3, ownDoc.getPageNumber());
		File[] files = ownDoc.getFilePathList();
		for (int i = 0; i < 3; i++) {
			assertEquals(String.format("%05d.jpq", i + 1), files[i].getName());
			// Byte equality shows the JPEGs are copied out, not decoded and encoded again.
			assertArrayEquals(bytes(pages[i]), bytes(files[i]));
		}

		assertEquals(PDFToJpgConvert.CREATE_JPG_IMAGE_RC_OK, convert(otherDoc, 2));
		files = otherDoc.getFilePathList();
		assertEquals(2, files.length);
		assertArrayEquals(bytes(pages[2]), bytes(files[0]));
		assertArrayEquals(bytes(pages[0]), bytes(files[1]));
	}

	@Test
	public void pdfsThatAreNotJpegPagesOrCannotBeReadEndInTheirErrors() {
		File flate = new File(mStorage, "Brother/Flate.pdf");
		writeOtherPdf(flate, "\n", "/FlateDecode", flatePixels());
		byte[] jpeg = bytes(jpegs(".jpg")[0]);
		// 1001 copies of one page make a PDF the converter refuses as not supported.
		byte[][] many = new byte[1001][];
		Arrays.fill(many, jpeg);
		File tooMany = new File(mStorage, "Brother/Many.pdf");
		writeOtherPdf(tooMany, "\n", "/DCTDecode", many);
		File notPdf = new File(mStorage, "Brother/Photo.pdf");
		// A JPEG under a .pdf name, not a PDF at all.
		writeJpeg(notPdf, 10, 10, Color.RED);
		File folder = new File(mStorage, "Brother/Folder.pdf");
		// A folder under a .pdf name.
		folder.mkdirs();

		assertEquals(PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR_NOTSUPPORTED, convert(document(flate), 0));
		assertEquals(PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR_NOTSUPPORTED, convert(document(tooMany), 0));
		// A missing file is an error, not an unsupported file; so is the folder below.
		assertEquals(PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR, convert(document(new File(mStorage, "Brother/Gone.pdf")), 0));
		assertEquals(PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR_NOTSUPPORTED, convert(document(notPdf), 0));
		assertEquals(PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR, convert(document(folder), 0));
	}

	@Test
	public void aBuiltPdfReadsBackToTheSamePages() throws Exception {
		// share and rotate build from extracted .jpq pages, split and combine from .jpg pages
		File[] pages = jpegs(".jpq");
		// The middle page is a .jpg.
		pages[1] = jpegs(".jpg")[1];
		File pdf = new File(BrEnvironment.mExternalWorkFolder, "Built.pdf");
		writePdf(pdf, pages);

		byte[][] read = pagesOf(pdf);
		assertEquals(3, read.length);
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(bytes(pages[i]), read[i]);
		}
		// Other readers find the objects through the xref table: every entry points at its object.
		String text = new String(bytes(pdf), StandardCharsets.ISO_8859_1);
		// 9 is the length of "startxref"; the number after it is the table's offset.
		int xref = Integer.parseInt(text.substring(text.lastIndexOf("startxref") + 9).trim().split("\\s+")[0]);
		// BrPDFCreate ends the table's lines with CR LF; the split leaves all entries in one
		// string.
		String[] head = text.substring(xref).split("\r\n", 3);
		assertEquals("xref", head[0]);
		int size = Integer.parseInt(head[1].split(" ")[1]);
		// Size counts entry 0 too, giving 12 entries for three pages.
		assertEquals(3 + 3 * 3, size);
		for (int num = 1; num < size; num++) {
			// Entry num starts 20 x num bytes into the entries, since each entry is 20 bytes long
			// and entry 0 comes first.
			int off = Integer.parseInt(head[2].substring(20 * num, 20 * num + 10));
			assertTrue("object " + num, text.startsWith(num + " 0 obj", off));
		}
	}

	@Test
	public void aPageWhoseImageIsGoneIsRefusedAndTheOthersStillBuild() throws Exception {
		File[] pages = jpegs(".jpg");
		File pdf = new File(BrEnvironment.mExternalWorkFolder, "Built.pdf");
		pdf.getParentFile().mkdirs();
		BrPDFCreate create = new BrPDFCreate();
		assertTrue(create.BrImgPdfOpen(pdf.getPath()));
		assertTrue(create.BrImgPdfFileWrite(pages[0].getPath(), 100));
		// A missing image is refused, and the creator stays usable for the next page.
		assertFalse(create.BrImgPdfFileWrite(new File(mStorage, "src/gone.jpg").getPath(), 100));
		assertTrue(create.BrImgPdfFileWrite(pages[2].getPath(), 100));
		assertTrue(create.BrImgPdfClose());

		byte[][] read = pagesOf(pdf);
		// Only the two written pages are in the PDF, in the order written.
		assertEquals(2, read.length);
		assertArrayEquals(bytes(pages[0]), read[0]);
		assertArrayEquals(bytes(pages[2]), read[1]);
	}

	@Test
	public void aGrayPageIsDeclaredGray() throws Exception {
		File gray = new File(mStorage, "src/gray.jpg");
		gray.getParentFile().mkdirs();
		// ImageIO writes the single-channel image as a gray JPEG.
		assertTrue(ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_BYTE_GRAY), "jpg", gray));
		File pdf = new File(BrEnvironment.mExternalWorkFolder, "Built.pdf");
		writePdf(pdf, gray, jpegs(".jpg")[0]);

		String text = new String(bytes(pdf), StandardCharsets.ISO_8859_1);
		int grayAt = text.indexOf("/ColorSpace /DeviceGray");
		// The gray page is first, so its colour space must appear before the RGB page's.
		assertTrue(grayAt > 0 && grayAt < text.indexOf("/ColorSpace /DeviceRGB"));
		// A gray page also reads back byte for byte.
		assertArrayEquals(bytes(gray), pagesOf(pdf)[0]);
	}

	@Test
	public void aConversionStartedOverAnotherHearsOnlyItsOwnEvents() {
		File[] pages = jpegs(".jpg");
		// Long enough that its conversion still runs when the second one starts.
		File[] many = new File[500];
		// 500 copies of one small page.
		Arrays.fill(many, pages[0]);
		File big = new File(mStorage, "Brother/Big.pdf");
		writePdf(big, many);
		File small = new File(mStorage, "Brother/Small.pdf");
		writePdf(small, pages[1], pages[2]);
		DocumentInfo bigDoc = document(big);
		DocumentInfo smallDoc = document(small);
		List<int[]> events = new ArrayList<>();
		PDFToJpgConvert.AsyncResult listener = (ev, rc, page) -> events.add(new int[] {ev, rc, page});
		PDFToJpgConvert convert = BrImageApp.getPDFConvertInstance();

		// No listener is on yet, so this conversion's events are not heard by this test.
		convert.convertPDFtoJPG(bigDoc.getdInfoID());
		// Nothing can be sent between taking the listener in and starting the second conversion.
		synchronized (convert) {
			convert.addEventListener(listener);
			convert.convertPDFtoJPG(smallDoc.getdInfoID());
		}
		waitFor(() -> !convert.isAlivePDFtoJPGThread());
		// Delivers events the thread posted to the main looper before it ended.
		shadowOf(Looper.getMainLooper()).idle();
		convert.removeEventListener(listener);
		// All four events belong to the two-page document: none from the 500-page one came
		// through.
		assertEquals(4, events.size());
		assertArrayEquals(new int[] {PDFToJpgConvert.EV_UPLOADED, 0, 2}, events.get(0));
		assertArrayEquals(new int[] {PDFToJpgConvert.EV_GETIMAGE, 0, 1}, events.get(1));
		assertArrayEquals(new int[] {PDFToJpgConvert.EV_GETIMAGE, 0, 2}, events.get(2));
		assertArrayEquals(new int[] {PDFToJpgConvert.EV_DONE, 0, 0}, events.get(3));
		// Page 2 of the small PDF is the blue JPEG, so the files are the second conversion's.
		assertArrayEquals(bytes(pages[2]), bytes(smallDoc.getFilePathList()[1]));
	}

	private static int analyzePdf(File pdf, File json) throws Exception {
		// analyzePdf is private, so it is reached by reflection; it is static, hence the null
		// target.
		Method analyze = EditPDF.class.getDeclaredMethod("analyzePdf", String.class, String.class);
		analyze.setAccessible(true);
		return (Integer) analyze.invoke(null, pdf.getPath(), json.getPath());
	}

	@Test
	public void analyzePdfGivesThePageCountAndOneLineOfJson() throws Exception {
		File[] pages = jpegs(".jpg");
		File json = new File(mStorage, "out.json");
		File pdf = new File(mStorage, "Brother/Other.pdf");
		// Both CR LF and LF after "stream" must give the same offsets.
		for (String eol : new String[] {"\r\n", "\n"}) {
			writeOtherPdf(pdf, eol, "[/DCTDecode]", bytes(pages[1]), bytes(pages[2]), bytes(pages[0]));
			assertEquals(3, analyzePdf(pdf, json));
			List<String> lines = Files.readAllLines(json.toPath());
			// The JSON must be written as a single line.
			assertEquals(1, lines.size());
			JSONObject result = new JSONObject(lines.get(0));
			assertTrue(result.getBoolean("success"));
			JSONArray images = result.getJSONArray("images");
			assertEquals(3, images.length());
			byte[] data = bytes(pdf);
			// The pages were written in the order 2, 3, 1.
			int[] order = {1, 2, 0};
			for (int i = 0; i < 3; i++) {
				int off = images.getJSONObject(i).getInt("offset");
				// The eol is the message, so a failure says which layout broke.
				assertArrayEquals(eol, bytes(pages[order[i]]), Arrays.copyOfRange(data, off, off + images.getJSONObject(i).getInt("length")));
			}
		}

		// A readable PDF without JPEG pages, or without pages at all, is 0 pages and no success.
		writeOtherPdf(pdf, "\n", "/FlateDecode", flatePixels());
		assertEquals(0, analyzePdf(pdf, json));
		assertFalse(new JSONObject(Files.readAllLines(json.toPath()).get(0)).getBoolean("success"));
		writeOtherPdf(pdf, "\n", "/DCTDecode");
		assertEquals(0, analyzePdf(pdf, json));
		assertFalse(new JSONObject(Files.readAllLines(json.toPath()).get(0)).getBoolean("success"));
		// A file it cannot read is negative.
		assertTrue(analyzePdf(new File(mStorage, "none.pdf"), json) < 0);
	}

	@Test
	public void partialCopyWritesOnlyThePageFile() throws Exception {
		File jpeg = jpegs(".jpg")[0];
		File pdf = new File(mStorage, "Brother/Scan/Doc.pdf");
		writePdf(pdf, jpeg);
		byte[] before = bytes(pdf);
		EditPDF.PageInfo page = EditPDF.getJpgfromPDF(BrImageApp.getInstance(), pdf)[0];
		File jpq = new File(BrEnvironment.mExternalPDFFolder, "00001.jpq");
		// The .jpq is filled first with zeros, twice the PDF's size, so a copy that only overwrote
		// without truncating would leave extra bytes behind.
		Files.write(jpq.toPath(), new byte[before.length * 2]);

		// 0 means success; the offset and length come from the PDF's own page info.
		assertEquals(0, EditPDF.partialCopy(jpq.getPath(), pdf.getPath(), page.offset, page.length));
		assertArrayEquals(bytes(jpeg), bytes(jpq));
		// A length running past the end of the PDF fails.
		assertNotEquals(0, EditPDF.partialCopy(jpq.getPath(), pdf.getPath(), page.offset, before.length));
		// Copying a file onto itself fails.
		assertNotEquals(0, EditPDF.partialCopy(pdf.getPath(), pdf.getPath(), page.offset, page.length));
		// Neither failing call changed the PDF.
		assertArrayEquals(before, bytes(pdf));
	}
}
