/*
 * Exercises the XPS reader and writer without the editor screen, plus one library-to-editor test.
 * setUp fills the static CSObject and FontManager state both rely on, and makes a temporary folder
 * with fonts and images subfolders. read opens a package with XpsReader, which extracts into those
 * subfolders, while zip, part and png build and inspect packages. The tests write a document and
 * read it back, open a hand-built foreign package, and check the path-data, colour, font-key,
 * font-scan and text-run rules of XpsMarkup, FontManager and XpsWriter directly. Expected sizes
 * are converted to pixels through _s.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.telrelix.csobject.CGPoint;
import com.telrelix.csobject.CGRect;
import com.telrelix.csobject.CSEditText;
import com.telrelix.csobject.CSImage;
import com.telrelix.csobject.CSLine;
import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSRectangle;
import com.telrelix.csobject.CSScribble;
import com.telrelix.csobject.CSSpan;
import com.telrelix.csobject.CSTable;
import com.telrelix.csobject.CSText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a document, saving one and opening XPS from elsewhere, and the rules the XPS reader
 * and writer rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XpsReadWriteTest {
    private Context _context;
    /**
     * A fresh temporary folder for each test. Its fonts and images subfolders receive what the
     * reader extracts and the font files the writer is given.
     */
    private File _dir;
    /**
     * Set in setUp as density × 0.75. One XPS unit is 1/96 inch and an inch is 72 × density px, so
     * at density 2 a unit is 1.5 px and an 816-unit page is 1224 px wide.
     */
    private float _s;   // px per XPS unit

    @Before
    public void setUp() throws IOException {
        _context = RuntimeEnvironment.getApplication();
        // The resource ids, density parameters and font tables are static, so each test sets them
        // again before building any CSObject.
        CSObject.MASK_RESID = R.drawable.csobject_mask;
        CSObject.CURSOR_RESID = R.drawable.csobject_cursor;
        CSObject.SELECTHANDLE_RESID = R.drawable.csobject_select_handle;
        CSObject.initObjectBuiltInParams(DensityUtil.getDensity(_context));
        FontManager.assetManager = _context.getAssets();
        FontManager.fontDir = "fonts";
        // Cleared first so the list is rebuilt only from the bundled fontmap.xml asset, not from
        // an earlier test's scan.
        FontManager.fonts = null;
        FontManager.enumerateFontsFromFontMap(_context.getAssets().open("fontmap.xml"));
        // The default text typeface is looked up in the font list just loaded, so this line must
        // follow the enumeration.
        CSObject.USED_TEXT_TYPEFACE = FontManager.typefaceOfTtfFont(FontManager.ttfFontExist(CSObject.USED_TEXT_FONTNAME));
        CSObject.USE_TEXT_CHANGED_LISTENER = false;
        _dir = Files.createTempDirectory("xps").toFile();
        new File(_dir, "fonts").mkdir();
        new File(_dir, "images").mkdir();
        _s = DensityUtil.getDensity(_context) * 0.75f;
    }

    private XPSDocument read(File file) throws IOException {
        // The two trailing-slash paths are where the reader writes extracted fonts and images. The
        // foreign-document test finds the restored font at fonts/<guid>.ttf.
        return new XpsReader(_context, _dir + "/fonts/", _dir + "/images/").read(file.getPath());
    }

    private static String part(File xps, String name) throws IOException {
        // Reads one package part as UTF-8 text. The name is the zip entry name, with no leading
        // slash.
        try (ZipFile zip = new ZipFile(xps); InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return new String(bytes(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read reports the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static CGRect rect(float x, float y, float w, float h) {
        // CGRect takes the four edges, so width and height become right and bottom. rect(20, 30,
        // 300, 120) spans 20..320 across and 30..150 down.
        return new CGRect(x, y, x + w, y + h);
    }

    private File png(int w, int h) throws IOException {
        // Each call overwrites the same picture.png in the temporary folder.
        File file = new File(_dir, "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void zip(File file, String[] namesAndData) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // namesAndData alternates an entry name and its text content, so the loop steps by two
            // and the array length must be even.
            for (int i = 0; i < namesAndData.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndData[i]));
                zip.write(namesAndData[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * PACKAGE_RELS, FDSEQ and FDOC form the chain a reader follows. The root relationship points
     * to the sequence, the sequence to Documents/1/FixedDocument.fdoc, and that to Pages/1.fpage,
     * resolved beside it.
     */
    private static final String PACKAGE_RELS = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
            + "<Relationship Id=\"R0\" Type=\"http://schemas.microsoft.com/xps/2005/06/fixedrepresentation\" Target=\"/FixedDocumentSequence.fdseq\"/></Relationships>";
    private static final String FDSEQ = "<FixedDocumentSequence xmlns=\"http://schemas.microsoft.com/xps/2005/06\">"
            + "<DocumentReference Source=\"Documents/1/FixedDocument.fdoc\"/></FixedDocumentSequence>";
    private static final String FDOC = "<FixedDocument xmlns=\"http://schemas.microsoft.com/xps/2005/06\">"
            + "<PageContent Source=\"Pages/1.fpage\"/></FixedDocument>";

    // A document tapped in the library opens in the editor with its pages.
    @Test
    public void tappedDocumentOpensWithItsPages() throws IOException {
        String page = "<FixedPage xmlns=\"http://schemas.microsoft.com/xps/2005/06\" Width=\"816\" Height=\"1056\"/>";
        // The replace adds a second PageContent pointing at the same page part. The document
        // therefore has two pages while the package holds one page file. It is placed in
        // getFilesDir, so the tap on the library's first row below opens it.
        zip(new File(_context.getFilesDir(), "two pages.xps"), new String[]{"_rels/.rels", PACKAGE_RELS,
                "FixedDocumentSequence.fdseq", FDSEQ, "Documents/1/FixedDocument.fdoc",
                FDOC.replace("/>", "/><PageContent Source=\"Pages/1.fpage\"/>"), "Documents/1/Pages/1.fpage", page});
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) library.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The editor is built directly after the tap. idleFor then runs 500 ms of main-looper work
        // before the two thumbnails are counted.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.thumbnail_RecyclerView)).getAdapter().getItemCount());
    }

    // A document made in the editor is saved as XPS markup, in 1/96 inch, and opens again as the same objects.
    @Test
    public void savedDocumentOpensAgainWithTheSameObjects() throws IOException {
        // One inch in pixels is 72 × density, so the 8.5 × 11 inch page is written as 816 × 1056
        // XPS units at 96 per inch.
        float inch = 72 * DensityUtil.getDensity(_context);
        XPSDocument doc = new XPSDocument();
        doc.setPageSize(new com.telrelix.csobject.CGSize(8.5f * inch, 11 * inch));
        Page page1 = new Page(_context), page2 = new Page(_context);
        page1.pageSize = page2.pageSize = doc.getPageSize();
        doc.addPage(page1);
        doc.addPage(page2);

        CSText text = new CSText(_context);
        text.initWithFrame(rect(20, 30, 300, 120));
        Editable e = text.textView.getEditableText();
        e.append("Hello red world\nCentred");
        // Bold and red cover 6..9, the word red. The page markup is expected to carry that word as
        // its own UnicodeString with a red Fill.
        e.setSpan(new StyleSpan(Typeface.BOLD), 6, 9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        e.setSpan(new ForegroundColorSpan(Color.RED), 6, 9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // 16..23 is the second paragraph, Centred, which begins after the newline at 15.
        e.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 16, 23, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        CSImage image = new CSImage(_context);
        image.initWithFrame(rect(40, 200, 80, 40));
        // An 8 × 4 picture, the size the Viewbox in the page markup must repeat.
        image.useImage(png(8, 4).getPath());
        CSRectangle box = new CSRectangle(_context);
        // Placed one inch across and two inches down, which the page markup shows as the
        // translation 96,192 in its RenderTransform.
        box.initWithFrame(rect(inch, 2 * inch, inch, inch / 2));
        box.fill.fillType = CSObject.FILLTYPE.GRADIENTFILL.ordinal();
        box.fill.gradientStyle = CSObject.GRADIENTSTYLE.GRADIENT_V1.ordinal();
        box.fill.fillColor = Color.YELLOW;
        box.fill.fillColor2 = Color.GREEN;
        box.border.lineType = CSObject.LINETYPE.MSPUB_DASH_GEL.ordinal();
        box.border.lineWidth = 3;
        page1.objects.add(text);
        page1.objects.add(image);
        page1.objects.add(box);

        CSLine line = new CSLine(_context);
        line.initWithFrame(rect(30, 40, 200, 48));
        line.useLine(line.border, CSLine.ARROWSTYLE.MSPUB_TRIANGLE_ARROW, CSLine.ARROWSIZE.MSPUB_H1_V1,
                CSLine.ARROWSTYLE.MSPUB_STEALTH_ARROW, CSLine.ARROWSIZE.MSPUB_H2_V2);
        CSTable table = new CSTable(_context);
        table.initWithNeededParam(new CGPoint(50, 150), 2, 3, 30, 60);
        // One merged range of cells, so mergedCells() holds one cell. Its text, Merged, is checked
        // in page 2's markup and again after reading back.
        table.tableView.mergeCells(0, 1, 0, 2);
        table.tableView.mergedCells().get(0).textView.getEditableText().append("Merged");
        // cells().get(5) is a plain cell given text and a cyan colour fill. Both are checked to
        // survive the round trip.
        table.tableView.cells().get(5).textView.getEditableText().append("Cell");
        table.tableView.cells().get(5).fill.fillType = CSObject.FILLTYPE.COLORFILL.ordinal();
        table.tableView.cells().get(5).fill.fillColor = Color.CYAN;
        page2.objects.add(line);
        page2.objects.add(table);

        File xps = new File(_dir, "saved.xps");
        new XpsWriter(_context, _dir + "/fonts/").write(doc, xps.getPath());

        // Parts follow the XPS layout under Documents/1. The picture is stored as
        // /Resources/Images/1.png and linked from the page's relationships part.
        String fpage1 = part(xps, "Documents/1/Pages/1.fpage");
        assertTrue(fpage1.contains("Width=\"816\" Height=\"1056\""));
        assertTrue(fpage1.contains("RenderTransform=\"1,0,0,1,96,192\""));
        assertTrue(fpage1.contains("UnicodeString=\"red\""));
        assertTrue(fpage1.contains("Fill=\"#FFFF0000\""));
        assertTrue(fpage1.contains("<ImageBrush ImageSource=\"/Resources/Images/1.png\" Viewbox=\"0,0,8,4\""));
        assertTrue(fpage1.contains("<LinearGradientBrush"));
        assertTrue(fpage1.contains("StrokeDashArray=\"2 1.5\""));
        assertTrue(part(xps, "Documents/1/Pages/_rels/1.fpage.rels").contains("/Resources/Images/1.png"));
        assertTrue(part(xps, "Documents/1/Pages/2.fpage").contains("UnicodeString=\"Merged\""));

        // Reading back must keep the page count, the order and class of all five objects, and
        // their exact frames.
        XPSDocument back = read(xps);
        assertEquals(2, back.getPages().size());
        ArrayList<CSObject> objects1 = back.pageObject(0).objects, objects2 = back.pageObject(1).objects;
        Object[] kinds = {CSText.class, CSImage.class, CSRectangle.class, CSLine.class, CSTable.class};
        CSObject[] originals = {text, image, box, line, table};
        for (int i = 0; i < originals.length; i++) {
            // The first three originals sit on page 1 and the last two on page 2, so i - 3 indexes
            // page 2.
            CSObject o = i < 3 ? objects1.get(i) : objects2.get(i - 3);
            assertEquals(kinds[i], o.getClass());
            assertTrue(CGRect.CGEqualRects(originals[i].frame(), o.frame()));
        }
        CSText text2 = (CSText) objects1.get(0);
        Util util = new Util(_context);
        CSSpan.Range r = new CSSpan.Range();
        assertEquals("Hello red world\nCentred", util.textOfObject(text2));
        // The range out-parameter receives the extent of the matching style, here exactly the
        // three letters of red.
        assertTrue(util.boldStyle(text2, 6, 3, r));
        assertEquals(6, r.location);
        assertEquals(3, r.length);
        assertEquals(Color.RED, util.textColorStyle(text2, 6, 3, r));
        // Checks the second paragraph, 7 characters from 16, which was centred.
        assertEquals(1, util.paragraphStyle(text2, 16, 7, r));
        assertEquals(CSObject.GRADIENTSTYLE.GRADIENT_V1.ordinal(), objects1.get(2).fill.gradientStyle);
        assertEquals(CSObject.LINETYPE.MSPUB_DASH_GEL.ordinal(), objects1.get(2).border.lineType);
        assertEquals(CSLine.ARROWSTYLE.MSPUB_STEALTH_ARROW, ((CSLine) objects2.get(0)).endArrowStyle);
        CSTable table2 = (CSTable) objects2.get(1);
        assertEquals(1, table2.tableView.mergedCells().size());
        assertEquals("Merged", util.textOfObject(table2.tableView.mergedCells().get(0)));
        assertEquals("Cell", util.textOfObject(table2.tableView.cells().get(5)));
        assertEquals(Color.CYAN, table2.tableView.cells().get(5).fill.fillColor);
    }

    // An XPS file from another program opens as text, a picture and scribbles placed as drawn.
    @Test
    public void foreignDocumentOpensAsTextPicturesAndScribbles() throws IOException {
        // The bundled font is keyed with a fresh upper-case GUID and stored as an .odttf part, the
        // way XPS producers embed fonts. The reader must restore the original bytes.
        byte[] font = bytes(_context.getAssets().open("fonts/Times New Roman.ttf"));
        String guid = UUID.randomUUID().toString().toUpperCase();
        byte[] odttf = font.clone();
        XpsMarkup.obfuscate(odttf, guid);
        File xps = new File(_dir, "foreign.xps");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xps))) {
            // The page holds a full-page path, a Glyphs run, an image-filled rectangle, a filled
            // triangle, and a stroked line inside a translated Canvas. The font URI climbs three
            // folders from Documents/1/Pages to the package root.
            String page = "<FixedPage xmlns=\"http://schemas.microsoft.com/xps/2005/06\" xml:lang=\"en-US\" Width=\"816\" Height=\"1056\">"
                    + "<Path Data=\"M 0,0 L 816,0 816,1056 0,1056 Z\" Fill=\"#FFFFFFE0\"/>"
                    + "<Glyphs FontUri=\"../../../Resources/" + guid + ".odttf\" FontRenderingEmSize=\"16\" OriginX=\"96\" OriginY=\"120\" Fill=\"#FF0000FF\" UnicodeString=\"Hello\"/>"
                    + "<Path Data=\"M 192,192 L 288,192 288,240 192,240 Z\"><Path.Fill><ImageBrush ImageSource=\"/Resources/picture.png\""
                    + " Viewbox=\"0,0,8,4\" ViewboxUnits=\"Absolute\" Viewport=\"192,192,96,48\" ViewportUnits=\"Absolute\"/></Path.Fill></Path>"
                    + "<Path Data=\"F1 M 10,10 L 50,10 L 50,40 Z\" Fill=\"#FF00FF00\"/>"
                    + "<Canvas RenderTransform=\"1,0,0,1,100,200\"><Path Data=\"M 0,0 L 40,0\" Stroke=\"#FF000000\" StrokeThickness=\"2\"/></Canvas>"
                    + "</FixedPage>";
            String[] parts = {"_rels/.rels", PACKAGE_RELS, "FixedDocumentSequence.fdseq", FDSEQ,
                    "Documents/1/FixedDocument.fdoc", FDOC, "Documents/1/Pages/1.fpage", page};
            for (int i = 0; i < parts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(parts[i]));
                zip.write(parts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("Resources/" + guid + ".odttf"));
            zip.write(odttf);
            zip.putNextEntry(new ZipEntry("Resources/picture.png"));
            zip.write(Files.readAllBytes(png(8, 4).toPath()));
        }

        XPSDocument doc = read(xps);
        Page page = doc.pageObject(0);
        assertEquals(816 * _s, doc.getPageSize().width, 0.01f);
        // The full-page rectangle becomes the page background rather than an object, which is why
        // four objects remain.
        assertEquals(0xFFFFFFE0, page.background.fill.fillColor);
        assertEquals(4, page.objects.size());

        CSText text = (CSText) page.objects.get(0);
        Util util = new Util(_context);
        assertEquals("Hello", util.textOfObject(text));
        assertEquals("xps:" + guid + ".ttf", util.fontNameStyle(text, 0, 5, new CSSpan.Range()));
        // An em size of 16 XPS units is 16/96 inch, which is 12 points.
        assertEquals(12f, util.fontSizeStyle(text, 0, 5, new CSSpan.Range()), 0);
        // The frame starts left of the glyph origin by the text box's left padding, within a pixel
        // of the rounded origin.
        assertEquals(Math.round(96 * _s) - CSEditText.TEXT_PADDING_L, text.frame().origin.x, 1);
        // The restored font is registered under the GUID with .ttf, and the text's font name
        // refers to it with the xps: prefix.
        FontManager.TTFFont documentFont = doc.ttfFontExistByTtfName(guid + ".ttf");
        assertEquals(FontManager.FONT_DOCUMENT, documentFont.location);
        assertNotNull(documentFont.typeface);
        assertArrayEquals(font, Files.readAllBytes(new File(_dir, "fonts/" + guid + ".ttf").toPath()));

        CGRect picture = page.objects.get(1).frame();
        assertTrue(page.objects.get(1) instanceof CSImage);
        // The Viewport 192,192,96,48 gives the picture frame in XPS units. Position and size are
        // each scaled and rounded to whole pixels.
        assertTrue(CGRect.CGEqualRects(rect(Math.round(192 * _s), Math.round(192 * _s), Math.round(96 * _s), Math.round(48 * _s)), picture));

        CSScribble filled = (CSScribble) page.objects.get(2);
        assertEquals(0xFF00FF00, filled.fill.fillColor);
        assertEquals(10 * _s, filled.frame().origin.x, 1);
        CSScribble stroked = (CSScribble) page.objects.get(3);
        // The Canvas moves the line to 100,200, and its frame reaches out by the stroke thickness
        // of 2 units on the left and top.
        assertEquals((100 * _s) - 2 * _s, stroked.frame().origin.x, 1);
        assertEquals((200 * _s) - 2 * _s, stroked.frame().origin.y, 1);
        assertEquals(2 * _s, stroked.border.lineWidth, 0.01f);
    }

    @Test
    public void damagedFilesAreRefusedWithAMessage() throws IOException {
        // Two failures are tried: a file that is not a zip, and a zip with a page but no
        // _rels/.rels or sequence. Both must raise an IOException whose message begins with the
        // file name.
        File notZip = new File(_dir, "text.xps");
        Files.write(notZip.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        File noSequence = new File(_dir, "empty.xps");
        zip(noSequence, new String[]{"Documents/1/Pages/1.fpage", "<FixedPage/>"});
        for (File file : new File[]{notZip, noSequence}) {
            try {
                read(file);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(file.getName() + " is not an XPS document"));
            }
        }
    }

    @Test
    public void pathDataMiniLanguage() {
        ArrayList<CGPoint> points = new ArrayList<CGPoint>();
        ArrayList<Integer> actions = new ArrayList<Integer>();
        // The transform doubles every coordinate. M 1,2 gives 2,4; L 11,2 gives 22,4; h 5 moves
        // relatively to x 16, giving 32,4; V 12 gives 32,24; l -5,-5 gives 22,14. Z adds the start
        // point 2,4, and m 2,0 then moves from that start to 3,2, giving 6,4. The arc ends at
        // 10,2, which becomes x 20.
        XpsMarkup.parsePath("F0 M 1,2 L 11,2 h 5 V 12 l -5,-5 Z m 2,0 Q 4,0 6,2 A 2,2 0 0 1 10,2",
                new float[]{2, 0, 0, 2, 0, 0}, points, actions);
        float[] expected = {2, 4, 22, 4, 32, 4, 32, 24, 22, 14, 2, 4, 6, 4};
        for (int i = 0; i < expected.length / 2; i++) {
            assertEquals(expected[2 * i], points.get(i).x, 1e-4);
            assertEquals(expected[2 * i + 1], points.get(i).y, 1e-4);
        }
        // Indices 5, 6 and 7 are the action codes recorded for Z, m and Q in turn.
        assertEquals(Integer.valueOf(6), actions.get(5));
        assertEquals(Integer.valueOf(1), actions.get(6));
        assertEquals(Integer.valueOf(8), actions.get(7));
        assertEquals(20, points.get(points.size() - 1).x, 1e-4);
        int[] codes = new int[actions.size()];
        for (int i = 0; i < codes.length; i++) codes[i] = actions.get(i);
        // With the identity transform, the written data gives the points as absolute M and L
        // commands and keeps Z. The quadratic curve is written as a cubic C.
        String data = XpsMarkup.pathData(points.toArray(new CGPoint[0]), codes, codes.length, new float[]{1, 0, 0, 1, 0, 0});
        assertTrue(data, data.startsWith("M 2,4 L 22,4 L 32,4 L 32,24 L 22,14 Z M 6,4 C"));
    }

    @Test
    public void colourSyntax() {
        // Six hex digits mean opaque, so FF is added as alpha. Eight digits carry alpha first.
        assertEquals(0xFF123456, XpsMarkup.parseColor("#123456"));
        assertEquals(0x80123456, XpsMarkup.parseColor("#80123456"));
        // sc# with four values is alpha, then linear red, green and blue, and alpha 0.5 maps
        // straight to 0x80. With three values alpha is 1, and linear 0.5 goes through the sRGB
        // curve to about 0.735, which is 188 or 0xBC.
        assertEquals(0x80FF0000, XpsMarkup.parseColor("sc#0.5,1,0,0"));
        assertEquals(0xFFBCBCBC, XpsMarkup.parseColor("sc# 0.5, 0.5, 0.5"));
        assertEquals("#80123456", XpsMarkup.color(0x80123456));
    }

    @Test
    public void fontObfuscationUsesTheGuidBytesInReverse() {
        String guid = "00112233-4455-6677-8899-AABBCCDDEEFF";
        byte[] font = new byte[40];
        // On a zeroed buffer the result shows the key. Byte 0 is the GUID's last byte, FF, and
        // byte 15 is its first byte, 00. Byte 16 starts the key again, and byte 32 is left alone.
        XpsMarkup.obfuscate(font, guid);
        assertEquals((byte) 0xFF, font[0]);
        assertEquals((byte) 0x00, font[15]);
        assertEquals((byte) 0xFF, font[16]);
        assertEquals(0, font[32]);
        // Applying it again with the braced form of the same GUID restores all zeros. So braces
        // make no difference, and the step undoes itself.
        XpsMarkup.obfuscate(font, "{" + guid + "}");
        assertArrayEquals(new byte[40], font);
    }

    @Test
    public void fontScanKeepsFileAndFamilyAndStreamsStopAtTheirEnd() throws IOException {
        // The scan replaces the static font list, so the built-in list is kept here and put back
        // below for the other tests.
        ArrayList<FontManager.TTFFont> builtIn = FontManager.fonts;
        File map = new File(_dir, "fontmap.xml");
        // The scan writes the map file and keeps each font's family name beside its file name, so
        // Liberation Serif maps to Times New Roman.ttf.
        FontManager.enumerateFonts(true, map);
        assertEquals("Times New Roman.ttf", FontManager.ttfFontExist("Liberation Serif").getTtf());
        assertTrue(new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8)
                .contains("name=\"Liberation Serif\" ttf=\"Times New Roman.ttf\""));
        FontManager.fonts = builtIn;

        // 700 bytes fill one block and part of the next
        FontManager.RandomAccessStream stream = new FontManager.RandomAccessStream(new ByteArrayInputStream(new byte[700]));
        // From 600 only 100 bytes remain, so a 200-byte read returns 100. The next single-byte
        // read reports the end of the stream with -1.
        stream.seek(600);
        assertEquals(100, stream.read(new byte[200], 0, 200));
        assertEquals(-1, stream.read());
    }

    @Test
    public void textRunsSplitByStyleAndLine() {
        CSText text = new CSText(_context);
        text.initWithFrame(rect(0, 0, 300, 100));
        Editable e = text.textView.getEditableText();
        e.append("ab\ncd");
        e.setSpan(new StyleSpan(Typeface.BOLD), 1, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ArrayList<CSSpan> runs = new XpsWriter(_context, _dir + "/fonts/").textRuns(text, XpsWriter.layout(text.textView));
        int[][] expected = {{0, 1, 0, 0}, {1, 1, 0, 1}, {3, 1, 1, 1}, {4, 1, 1, 0}};
        assertEquals(expected.length, runs.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], runs.get(i).range.location);
            assertEquals(expected[i][1], runs.get(i).range.length);
            assertEquals(expected[i][2], runs.get(i).line);
            assertEquals(expected[i][3] == 1, runs.get(i).isBold);
        }
    }
}
