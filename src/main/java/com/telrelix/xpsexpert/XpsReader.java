package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.telrelix.csobject.CGPoint;
import com.telrelix.csobject.CGRect;
import com.telrelix.csobject.CGSize;
import com.telrelix.csobject.CSBorder;
import com.telrelix.csobject.CSDiamond;
import com.telrelix.csobject.CSEditText;
import com.telrelix.csobject.CSImage;
import com.telrelix.csobject.CSIsoscelesTriangle;
import com.telrelix.csobject.CSLeftRightArrow;
import com.telrelix.csobject.CSLine;
import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSOval;
import com.telrelix.csobject.CSParallelogram;
import com.telrelix.csobject.CSRectangle;
import com.telrelix.csobject.CSRegularPentagon;
import com.telrelix.csobject.CSRightArrow;
import com.telrelix.csobject.CSRightTriangle;
import com.telrelix.csobject.CSRoundRectangle;
import com.telrelix.csobject.CSScribble;
import com.telrelix.csobject.CSShape;
import com.telrelix.csobject.CSSpan;
import com.telrelix.csobject.CSStar;
import com.telrelix.csobject.CSTable;
import com.telrelix.csobject.CSTableCell;
import com.telrelix.csobject.CSText;
import com.telrelix.csobject.CSTrapezoid;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads an XPS package (ECMA-388) into an XPSDocument: _rels/.rels leads to the
 * FixedDocumentSequence, its FixedDocuments list the FixedPages. A Canvas that XpsWriter named
 * after an object ("CSText_3_...") is rebuilt as that object. Other content becomes text boxes
 * (Glyphs), pictures (Paths filled with an ImageBrush) and scribbles (other filled or stroked
 * Paths); a filled Path that comes first and covers the page becomes the page background.
 * Lengths in the names are hundredths of a point, that is of a px at density 1.
 */
public class XpsReader {
    static final Class[] SHAPES = {CSRectangle.class, CSRoundRectangle.class, CSOval.class,
            CSIsoscelesTriangle.class, CSDiamond.class, CSRightTriangle.class, CSParallelogram.class,
            CSTrapezoid.class, CSRegularPentagon.class, CSRightArrow.class, CSLeftRightArrow.class,
            CSStar.class, CSScribble.class};

    private Context _context;
    private String _fontFolder;
    private String _imageFolder;
    private float _density;
    private ZipFile _zip;
    private HashMap<String, ZipEntry> _parts;
    private XPSDocument _doc;
    private Page _page;
    private String _pagePart;
    private CGSize _pageSize;
    private boolean _first;
    private HashMap<String, Element> _resources;
    private HashMap<String, String> _fontNames;
    private HashMap<String, Integer> _fontFaces;
    private HashMap<String, String> _images;

    /**
     * Both folders exist and end with a separator: embedded fonts are saved as plain TTF files
     * in fontFolder, pictures in imageFolder.
     */
    public XpsReader(Context context, String fontFolder, String imageFolder) {
        _context = context;
        _fontFolder = fontFolder;
        _imageFolder = imageFolder;
    }

    /**
     * Every page gets the size of the first one. Throws an IOException whose message names the
     * file when it is not a ZIP package, has no FixedDocumentSequence or no page, or its markup
     * cannot be read.
     */
    public XPSDocument read(String xpsPath) throws IOException {
        String name = new File(xpsPath).getName();
        _density = DensityUtil.getDensity(_context);
        _doc = new XPSDocument();
        _parts = new HashMap<String, ZipEntry>();
        _fontNames = new HashMap<String, String>();
        _fontFaces = new HashMap<String, Integer>();
        _images = new HashMap<String, String>();
        try {
            _zip = new ZipFile(xpsPath);
        } catch (ZipException e) {
            throw new IOException(name + " is not an XPS document.", e);
        }
        try {
            // part names are compared ignoring case
            for (Enumeration<? extends ZipEntry> en = _zip.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                _parts.put(entry.getName().toLowerCase(Locale.ROOT), entry);
            }
            String sequence = null;
            Element rels = parse("_rels/.rels");
            if (rels != null) {
                for (Element r : children(rels, "Relationship")) {
                    if (r.getAttribute("Type").endsWith("/fixedrepresentation")) {
                        sequence = resolve("", r.getAttribute("Target"));
                    }
                }
            }
            Element fdseq = sequence == null ? null : parse(sequence);
            if (fdseq == null) {
                throw new IOException(name + " is not an XPS document: it has no FixedDocumentSequence.");
            }
            for (Element ref : children(fdseq, "DocumentReference")) {
                String docPart = resolve(sequence, ref.getAttribute("Source"));
                Element fdoc = parse(docPart);
                if (fdoc != null) {
                    for (Element content : children(fdoc, "PageContent")) {
                        readPage(resolve(docPart, content.getAttribute("Source")));
                    }
                }
            }
            if (_doc.getPages().isEmpty()) {
                throw new IOException(name + " has no pages.");
            }
        } catch (SAXException | ParserConfigurationException | IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException(name + " is damaged and cannot be opened.", e);
        } finally {
            _zip.close();
        }
        return _doc;
    }

    private Element parse(String part) throws IOException, SAXException, ParserConfigurationException {
        if (!exists(part)) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes(part))).getDocumentElement();
    }

    private boolean exists(String part) {
        return _parts.containsKey(part.toLowerCase(Locale.ROOT));
    }

    private byte[] bytes(String part) throws IOException {
        return XpsWriter.read(_zip.getInputStream(_parts.get(part.toLowerCase(Locale.ROOT))));
    }

    private static void save(byte[] data, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * The part a URI names, seen from the part base ("" for the package root), without a leading
     * slash or a fragment.
     */
    static String resolve(String base, String target) {
        int hash = target.indexOf('#');
        if (hash >= 0) {
            target = target.substring(0, hash);
        }
        String path = target.startsWith("/") ? target : base.substring(0, base.lastIndexOf('/') + 1) + target;
        ArrayList<String> segments = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (s.equals("..")) {
                if (!segments.isEmpty()) segments.remove(segments.size() - 1);
            } else if (!s.isEmpty() && !s.equals(".")) {
                segments.add(s);
            }
        }
        return TextUtils.join("/", segments);
    }

    private static ArrayList<Element> children(Element e, String localName) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String attr(Element e, String name, String absent) {
        String v = e.getAttribute(name);
        return v.isEmpty() ? absent : v;
    }

    private static float number(Element e, String name, float absent) {
        String v = e.getAttribute(name);
        return v.isEmpty() ? absent : Float.parseFloat(v);
    }

    /**
     * The element value of a property: a StaticResource reference, or the content of the
     * property element (Path.Fill and the like).
     */
    private Element property(Element e, String name) {
        String v = e.getAttribute(name);
        if (v.startsWith("{StaticResource")) {
            return _resources.get(v.substring(15, v.length() - 1).trim());
        }
        for (Element p : children(e, e.getLocalName() + "." + name)) {
            ArrayList<Element> value = children(p, null);
            return value.isEmpty() ? null : value.get(0);
        }
        return null;
    }

    private float[] matrix(Element e, String name) {
        String v = e.getAttribute(name);
        if (!v.isEmpty() && !v.startsWith("{")) {
            return XpsMarkup.matrix(v);
        }
        Element t = property(e, name);
        return t == null ? XpsMarkup.identity() : XpsMarkup.matrix(t.getAttribute("Matrix"));
    }

    /**
     * The colour of a solid brush, or of the first stop of a gradient; null for none or another
     * brush.
     */
    private Integer color(Element e, String name) {
        String v = e.getAttribute(name);
        if (!v.isEmpty() && !v.startsWith("{")) {
            return XpsMarkup.parseColor(v);
        }
        Element b = property(e, name);
        if (b != null && b.getLocalName().endsWith("GradientBrush")) {
            NodeList stops = b.getElementsByTagNameNS("*", "GradientStop");
            b = stops.getLength() == 0 ? null : (Element) stops.item(0);
        } else if (b != null && !"SolidColorBrush".equals(b.getLocalName())) {
            b = null;
        }
        if (b == null) {
            return null;
        }
        int c = XpsMarkup.parseColor(b.getAttribute("Color"));
        int alpha = Math.round((c >>> 24) * number(b, "Opacity", 1));
        return (c & 0xFFFFFF) | alpha << 24;
    }

    private void readPage(String part) throws IOException, SAXException, ParserConfigurationException {
        Element fixedPage = parse(part);
        if (fixedPage == null) {
            return;
        }
        float s = _density * 0.75f;
        _pageSize = new CGSize(number(fixedPage, "Width", 0) * s, number(fixedPage, "Height", 0) * s);
        if (_doc.getPages().isEmpty()) {
            _doc.setPageSize(_pageSize);
        }
        _page = new Page(_context);
        _page.pageSize = new CGSize(_doc.getPageSize().width, _doc.getPageSize().height);
        _page.background.fill.fillType = CSObject.FILLTYPE.COLORFILL.ordinal();
        _page.background.fill.fillColor = Color.WHITE;
        _pagePart = part;
        _resources = new HashMap<String, Element>();
        _first = true;
        _doc.addPage(_page);
        walk(fixedPage, new float[]{s, 0, 0, s, 0, 0});
    }

    /**
     * m maps the coordinates of parent's children to page px.
     */
    private void walk(Element parent, float[] m) throws IOException, SAXException, ParserConfigurationException {
        for (Element e : children(parent, null)) {
            String tag = e.getLocalName();
            if (tag.endsWith(".Resources")) {
                for (Element dictionary : children(e, "ResourceDictionary")) {
                    if (!dictionary.getAttribute("Source").isEmpty()) {
                        dictionary = parse(resolve(_pagePart, dictionary.getAttribute("Source")));
                    }
                    for (Element r : dictionary == null ? new ArrayList<Element>() : children(dictionary, null)) {
                        NamedNodeMap attrs = r.getAttributes();
                        for (int i = 0; i < attrs.getLength(); i++) {
                            if ("Key".equals(attrs.item(i).getLocalName())) {
                                _resources.put(attrs.item(i).getNodeValue(), r);
                            }
                        }
                    }
                }
                continue;
            }
            if (tag.equals("Canvas")) {
                if (!readObject(e, m)) {
                    walk(e, XpsMarkup.multiply(matrix(e, "RenderTransform"), m));
                }
            } else if (tag.equals("Path")) {
                readPath(e, XpsMarkup.multiply(matrix(e, "RenderTransform"), m));
            } else if (tag.equals("Glyphs")) {
                readGlyphs(e, XpsMarkup.multiply(matrix(e, "RenderTransform"), m));
            } else {
                continue;
            }
            _first = false;
        }
    }

    /**
     * Adds o to the page, turned by angle degrees about its centre.
     */
    private void add(CSObject o, float angle) {
        o.angle = (Math.round(angle) + 360) % 360;
        if (o.angle != 0) {
            o.rotate(o.angle);
        }
        o.owner = _doc.getPages().size() - 1;
        _page.objects.add(o);
    }

    /**
     * A whole-px frame of size w x h around the centre (cx, cy).
     */
    private static CGRect frame(float cx, float cy, float w, float h) {
        float x = Math.round(cx - w / 2), y = Math.round(cy - h / 2);
        return new CGRect(x, y, x + Math.round(w), y + Math.round(h));
    }

    private void readPath(Element p, float[] m) throws IOException {
        Element brush = property(p, "Fill");
        if (brush != null && "ImageBrush".equals(brush.getLocalName())) {
            readImage(brush, m);
            return;
        }
        String name = p.getAttribute("Name");
        if (_first && name.startsWith("Background_")) {
            String[] f = name.split("_");
            fill(_page.background.fill, f, 1);
            return;
        }
        ArrayList<CGPoint> points = new ArrayList<CGPoint>();
        ArrayList<Integer> actions = new ArrayList<Integer>();
        geometry(p, m, points, actions);
        Integer fill = color(p, "Fill"), stroke = color(p, "Stroke");
        if (points.isEmpty() || (fill == null && stroke == null)) {
            return;
        }
        if (_first && fill != null && stroke == null && coversPage(points)) {
            _page.background.fill.fillType = CSObject.FILLTYPE.COLORFILL.ordinal();
            _page.background.fill.fillColor = fill;
            return;
        }
        float lw = stroke == null ? 0 : number(p, "StrokeThickness", 1) * XpsMarkup.scale(m);
        int[] codes = new int[actions.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = actions.get(i);
        }
        CSScribble scribble = new CSScribble(_context);
        scribble.initWithPoints(points.toArray(new CGPoint[0]), codes, lw);
        if (fill != null) {
            scribble.fill.fillType = CSObject.FILLTYPE.COLORFILL.ordinal();
            scribble.fill.fillColor = fill;
        }
        if (stroke == null) {
            scribble.border.borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
        } else {
            scribble.border.lineWidth = lw;
            scribble.border.lineColor = stroke;
            scribble.border.lineType = XpsMarkup.lineType(p.getAttribute("StrokeDashArray"));
        }
        add(scribble, 0);
    }

    private boolean coversPage(ArrayList<CGPoint> points) {
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (CGPoint p : points) {
            l = Math.min(l, p.x);
            t = Math.min(t, p.y);
            r = Math.max(r, p.x);
            b = Math.max(b, p.y);
        }
        return l <= 1 && t <= 1 && r >= _pageSize.width - 1 && b >= _pageSize.height - 1;
    }

    /**
     * The figures of a Path's Data, given inline, as a resource or as a PathGeometry.
     */
    private void geometry(Element p, float[] m, ArrayList<CGPoint> points, ArrayList<Integer> actions) {
        String data = p.getAttribute("Data");
        if (!data.isEmpty() && !data.startsWith("{")) {
            XpsMarkup.parsePath(data, m, points, actions);
            return;
        }
        Element g = property(p, "Data");
        if (g == null || !"PathGeometry".equals(g.getLocalName())) {
            return;
        }
        float[] gm = XpsMarkup.multiply(matrix(g, "Transform"), m);
        XpsMarkup.parsePath(g.getAttribute("Figures"), gm, points, actions);
        for (Element figure : children(g, "PathFigure")) {
            StringBuilder sb = new StringBuilder("M ").append(figure.getAttribute("StartPoint"));
            for (Element segment : children(figure, null)) {
                String tag = segment.getLocalName();
                if (tag.equals("PolyLineSegment")) {
                    sb.append(" L ").append(segment.getAttribute("Points"));
                } else if (tag.equals("PolyBezierSegment")) {
                    sb.append(" C ").append(segment.getAttribute("Points"));
                } else if (tag.equals("PolyQuadraticBezierSegment")) {
                    sb.append(" Q ").append(segment.getAttribute("Points"));
                } else if (tag.equals("ArcSegment")) {
                    sb.append(" A ").append(segment.getAttribute("Size")).append(' ')
                            .append(attr(segment, "RotationAngle", "0"))
                            .append(segment.getAttribute("IsLargeArc").equals("true") ? " 1 " : " 0 ")
                            .append(segment.getAttribute("SweepDirection").equals("Clockwise") ? "1 " : "0 ")
                            .append(segment.getAttribute("Point"));
                }
            }
            if (figure.getAttribute("IsClosed").equals("true")) {
                sb.append(" Z");
            }
            XpsMarkup.parsePath(sb.toString(), gm, points, actions);
        }
    }

    /**
     * A picture filling the brush's Viewport.
     */
    private void readImage(Element brush, float[] m) throws IOException {
        String file = image(brush);
        if (file == null) {
            return;
        }
        String[] viewport = brush.getAttribute("Viewport").trim().split("[\\s,]+");
        float x = Float.parseFloat(viewport[0]), y = Float.parseFloat(viewport[1]);
        float w = Float.parseFloat(viewport[2]), h = Float.parseFloat(viewport[3]);
        float[] bm = XpsMarkup.multiply(matrix(brush, "Transform"), m);
        CGPoint c = XpsMarkup.apply(bm, x + w / 2, y + h / 2);
        CSImage image = new CSImage(_context);
        image.initWithFrame(frame(c.x, c.y, w * (float) Math.hypot(bm[0], bm[1]), h * (float) Math.hypot(bm[2], bm[3])));
        image.useImage(file);
        add(image, XpsMarkup.angle(bm));
    }

    /**
     * The file an ImageBrush's picture is saved to, or null when the part is missing or is in a
     * format Android cannot decode (such as TIFF or JPEG XR).
     */
    private String image(Element brush) throws IOException {
        String source = brush.getAttribute("ImageSource");
        if (source.startsWith("{")) {
            return null;
        }
        String part = resolve(_pagePart, source);
        if (!_images.containsKey(part)) {
            String file = null;
            if (exists(part)) {
                file = _imageFolder + _images.size() + "_" + part.substring(part.lastIndexOf('/') + 1);
                byte[] data = bytes(part);
                save(data, new File(file));
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, o);
                if (o.outWidth <= 0 || o.outHeight <= 0) {
                    file = null;
                }
            }
            _images.put(part, file);
        }
        return _images.get(part);
    }

    /**
     * The span font name of a font part: a built-in font for a face this app embedded, otherwise a
     * document font saved as "GUID.ttf" and registered on the document. Null when the part is
     * missing or its key cannot be known.
     */
    private String font(String part) throws IOException {
        if (_fontNames.containsKey(part)) {
            return _fontNames.get(part);
        }
        String name = null;
        String file = part.substring(part.lastIndexOf('/') + 1);
        String base = file.lastIndexOf('.') > 0 ? file.substring(0, file.lastIndexOf('.')) : file;
        boolean obfuscated = file.toLowerCase(Locale.ROOT).endsWith(".odttf");
        if (exists(part) && (!obfuscated || XpsMarkup.isGuid(base))) {
            if (FontManager.fonts != null) {
                for (FontManager.TTFFont f : FontManager.fonts) {
                    String[] faces = {f.getTtf(), f.getBttf(), f.getIttf(), f.getBittf()};
                    for (int i = 0; i < faces.length; i++) {
                        if (faces[i] != null && XpsMarkup.builtInGuid(faces[i]).equalsIgnoreCase(base)) {
                            name = f.getName();
                            _fontFaces.put(part, i);
                        }
                    }
                }
            }
            if (name == null) {
                String ttf = base + ".ttf";
                File out = new File(_fontFolder + ttf);
                byte[] data = bytes(part);
                if (obfuscated) {
                    XpsMarkup.obfuscate(data, base);
                }
                save(data, out);
                if (_doc.ttfFontExistByTtfName(ttf) == null) {
                    String family = FontManager.getTtfFamilyName(out.getPath());
                    if (family == null) {
                        family = base;
                    }
                    // the face files go in no slot: fillSpan takes a non-null one for a file name
                    FontManager.TTFFont f = _doc.addTtfFont(ttf, null, null, null, family, family);
                    f.location = FontManager.FONT_DOCUMENT;
                    f.documentFontName = family;
                    try {
                        f.typeface = FontManager.typefaceOfTtfFont(out.getPath());
                    } catch (RuntimeException e) {
                        // a font Android cannot load stays listed, drawn in the default face
                    }
                }
                name = "xps:" + ttf;
            }
        }
        _fontNames.put(part, name);
        return name;
    }

    private Typeface typeface(String fontName) {
        if (fontName.startsWith("xps:")) {
            FontManager.TTFFont f = _doc.ttfFontExistByTtfName(fontName.substring(4));
            return f == null ? null : f.typeface;
        }
        FontManager.TTFFont f = FontManager.fonts == null ? null : FontManager.ttfFontExist(fontName);
        return f == null ? null : FontManager.typefaceOfTtfFont(f);
    }

    /**
     * Font, size (whole dip), colour, bold and italic of a Glyphs element drawn through m.
     */
    private CSSpan glyphStyle(Element g, float[] m) throws IOException {
        CSSpan s = new CSSpan();
        String part = resolve(_pagePart, g.getAttribute("FontUri"));
        s.fontName = font(part);
        if (s.fontName == null) {
            s.fontName = CSObject.USED_TEXT_FONTNAME;
        }
        int face = _fontFaces.containsKey(part) ? _fontFaces.get(part) : 0;
        String simulations = g.getAttribute("StyleSimulations");
        s.isBold = (face & 1) != 0 || simulations.contains("Bold");
        s.isItalic = (face & 2) != 0 || simulations.contains("Italic");
        s.fontSize = Math.max(1, Math.round(number(g, "FontRenderingEmSize", 0) * XpsMarkup.scale(m) / _density));
        Integer c = color(g, "Fill");
        s.color = c == null ? Color.BLACK : c;
        return s;
    }

    private static String unicode(Element g) {
        String text = g.getAttribute("UnicodeString");
        return text.startsWith("{}") ? text.substring(2) : text;
    }

    /**
     * A text box of one line whose first baseline starts at the glyphs' origin.
     */
    private void readGlyphs(Element g, float[] m) throws IOException {
        String text = unicode(g);
        if (text.trim().isEmpty()) {
            return;
        }
        CSSpan style = glyphStyle(g, m);
        CGPoint origin = XpsMarkup.apply(m, number(g, "OriginX", 0), number(g, "OriginY", 0));
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(style.fontSize * _density);
        paint.setTypeface(Typeface.create(typeface(style.fontName),
                (style.isBold ? Typeface.BOLD : 0) | (style.isItalic ? Typeface.ITALIC : 0)));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // two spare px keep the line from wrapping
        float w = (float) Math.ceil(paint.measureText(text)) + CSEditText.TEXT_PADDING_L + CSEditText.TEXT_PADDING_R + 2;
        float h = (float) Math.ceil(fm.bottom - fm.top) + 1;
        double a = Math.toRadians(XpsMarkup.angle(m));
        float bx = CSEditText.TEXT_PADDING_L - w / 2, by = -fm.top - h / 2;
        CSText t = new CSText(_context);
        t.initWithFrame(frame(origin.x - (float) (bx * Math.cos(a) - by * Math.sin(a)),
                origin.y - (float) (bx * Math.sin(a) + by * Math.cos(a)), w, h));
        t.textView.getEditableText().append(text);
        style(t.textView.getEditableText(), 0, text.length(), style);
        add(t, XpsMarkup.angle(m));
    }

    /**
     * The spans the editor uses for a run, leaving out what the defaults already give.
     */
    private void style(Editable e, int start, int end, CSSpan s) {
        int flags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
        if (!s.fontName.equals(CSObject.USED_TEXT_FONTNAME)) {
            e.setSpan(new CustomTypefaceSpan(s.fontName, typeface(s.fontName)), start, end, flags);
        }
        if (s.fontSize != CSObject.USED_TEXT_FONTSIZE) {
            e.setSpan(new AbsoluteSizeSpan((int) s.fontSize, true), start, end, flags);
        }
        if (s.color != Color.BLACK) {
            e.setSpan(new ForegroundColorSpan(s.color), start, end, flags);
        }
        if (s.isBold) {
            e.setSpan(new StyleSpan(Typeface.BOLD), start, end, flags);
        }
        if (s.isItalic) {
            e.setSpan(new StyleSpan(Typeface.ITALIC), start, end, flags);
        }
        if (s.isUnderline) {
            e.setSpan(new UnderlineSpan(), start, end, flags);
        }
    }

    private static int integer(String s) {
        return Integer.parseInt(s);
    }

    private static int hex(String s) {
        return (int) Long.parseLong(s, 16);
    }

    private float length(String s) {
        return Integer.parseInt(s) / 100f * _density;
    }

    /**
     * Fill type, gradient style and both colours from f[i..i+3].
     */
    private static void fill(com.telrelix.csobject.CSFill fill, String[] f, int i) {
        fill.fillType = integer(f[i]);
        fill.gradientStyle = integer(f[i + 1]);
        fill.fillColor = hex(f[i + 2]);
        fill.fillColor2 = hex(f[i + 3]);
    }

    /**
     * Border type, line type, width and colour from f[i..i+3].
     */
    private void border(CSBorder border, String[] f, int i) {
        border.borderType = integer(f[i]);
        border.lineType = integer(f[i + 1]);
        border.lineWidth = length(f[i + 2]);
        border.lineColor = hex(f[i + 3]);
    }

    /**
     * Rebuilds an object from a Canvas XpsWriter named "Kind_index_width_height_fill(4)_border(4)
     * _inside_..."; false when the name is not one of those. The canvas maps the object's frame,
     * from (0,0), to the page.
     */
    private boolean readObject(Element canvas, float[] m) throws IOException {
        String[] f = canvas.getAttribute("Name").split("_");
        float[] cm = XpsMarkup.multiply(matrix(canvas, "RenderTransform"), m);
        try {
            float w = length(f[2]), h = length(f[3]);
            CGPoint c = XpsMarkup.apply(cm, Integer.parseInt(f[2]) / 75f / 2, Integer.parseInt(f[3]) / 75f / 2);
            CGRect frame = frame(c.x, c.y, w, h);
            CSObject o;
            if (f[0].equals("CSText")) {
                CSText t = new CSText(_context);
                t.initWithFrame(frame);
                style(t, f);
                t.onResetFrame(new CGRect(frame));
                texts(canvas, cm, new CSEditText[]{t.textView}, integer(f[13]));
                o = t;
            } else if (f[0].equals("CSImage")) {
                NodeList brushes = canvas.getElementsByTagNameNS("*", "ImageBrush");
                String file = brushes.getLength() == 0 ? null : image((Element) brushes.item(0));
                if (file == null) {
                    return false;
                }
                CSImage image = new CSImage(_context);
                image.initWithFrame(frame);
                style(image, f);
                image.useImage(file);
                image.cliped = integer(f[13]) != 0;
                image.onResetFrame(frame);
                o = image;
            } else if (f[0].equals("CSLine")) {
                CSLine line = new CSLine(_context);
                line.initWithFrame(frame);
                CSBorder b = new CSBorder();
                border(b, f, 8);
                line.useLine(b, CSLine.ARROWSTYLE.values()[integer(f[13])], CSLine.ARROWSIZE.values()[integer(f[14])],
                        CSLine.ARROWSTYLE.values()[integer(f[15])], CSLine.ARROWSIZE.values()[integer(f[16])]);
                o = line;
            } else if (f[0].equals("CSTable")) {
                o = table(canvas, cm, f, frame.origin);
            } else {
                o = shape(canvas, f, frame);
            }
            if (o == null) {
                return false;
            }
            add(o, XpsMarkup.angle(cm));
            return true;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    private void style(CSObject o, String[] f) {
        fill(o.fill, f, 4);
        border(o.border, f, 8);
        o.border.drawBorderInsideFrame = integer(f[12]) != 0;
    }

    private CSObject shape(Element canvas, String[] f, CGRect frame) {
        for (Class c : SHAPES) {
            if (!c.getSimpleName().equals(f[0])) {
                continue;
            }
            CSShape shape;
            try {
                shape = (CSShape) c.getConstructor(Context.class).newInstance(_context);
            } catch (ReflectiveOperationException e) {
                return null;
            }
            shape.initWithFrame(frame);
            if (shape instanceof CSScribble) {
                // the outline, relative to the frame, is the first Path of the canvas
                ArrayList<Element> paths = children(canvas, "Path");
                ArrayList<CGPoint> points = new ArrayList<CGPoint>();
                ArrayList<Integer> actions = new ArrayList<Integer>();
                if (!paths.isEmpty()) {
                    float s = _density * 0.75f;
                    geometry(paths.get(0), new float[]{s, 0, 0, s, 0, 0}, points, actions);
                }
                int[] codes = new int[actions.size()];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = actions.get(i);
                }
                ((CSScribble) shape).initPoints(points.toArray(new CGPoint[0]), codes);
            }
            style(shape, f);
            return shape;
        }
        return null;
    }

    /**
     * After the common fields: rows, columns, row heights, column widths, the six preset borders
     * (HT, HM, HB, VL, VM, VR), the merged cells (count, then row, row span, column, column span)
     * and the filled cells (count, then cell index and fill).
     */
    private CSObject table(Element canvas, float[] m, String[] f, CGPoint origin) throws IOException {
        int rows = integer(f[13]), columns = integer(f[14]), k = 15;
        int[] heights = new int[rows], widths = new int[columns];
        for (int i = 0; i < rows; i++) heights[i] = Math.round(length(f[k++]));
        for (int i = 0; i < columns; i++) widths[i] = Math.round(length(f[k++]));
        CSTable table = new CSTable(_context);
        table.initWithNeededParam(origin, rows, columns, heights, widths);
        for (int i = 0; i < 6; i++, k += 4) {
            CSBorder b = new CSBorder();
            border(b, f, k);
            table.tableView.setBorder(table.tableView.presetAtIndex(i), b);
        }
        for (int n = integer(f[k++]); n > 0; n--, k += 4) {
            table.tableView.mergeCells(integer(f[k]), integer(f[k + 1]), integer(f[k + 2]), integer(f[k + 3]));
        }
        for (int n = integer(f[k++]); n > 0; n--, k += 5) {
            fill(cell(table, integer(f[k])).fill, f, k + 1);
        }
        CSEditText[] views = new CSEditText[rows * columns];
        for (int i = 0; i < views.length; i++) {
            views[i] = cell(table, i).textView;
        }
        texts(canvas, m, views, 0);
        table.redrawStyle();
        return table;
    }

    /**
     * The cell shown at a row-major index: the merged cell over it, or the plain cell.
     */
    private static CSTableCell cell(CSTable table, int index) {
        CSTableCell merged = table.tableView.mergedCellOfTable(index / table.tableView.column, index % table.tableView.column);
        return merged != null ? merged : table.tableView.cells().get(index);
    }

    private static class Run {
        int start;
        String text;
        CSSpan style;
        int align;
    }

    /**
     * Rebuilds the texts of views from the canvas's Glyphs, named "t_object_cell_start_align_style"
     * (style: 1 bold, 2 italic, 4 underline). The text between runs is made of line breaks; the
     * first view's text is at least length long.
     */
    private void texts(Element canvas, float[] m, CSEditText[] views, int length) throws IOException {
        ArrayList<ArrayList<Run>> runs = new ArrayList<ArrayList<Run>>();
        for (int i = 0; i < views.length; i++) {
            runs.add(new ArrayList<Run>());
        }
        NodeList glyphs = canvas.getElementsByTagNameNS("*", "Glyphs");
        for (int i = 0; i < glyphs.getLength(); i++) {
            Element g = (Element) glyphs.item(i);
            String[] f = g.getAttribute("Name").split("_");
            Run run = new Run();
            int cell;
            try {
                cell = integer(f[2]);
                run.start = integer(f[3]);
                run.align = integer(f[4]);
                int bits = integer(f[5]);
                run.style = glyphStyle(g, m);
                run.style.isBold = (bits & 1) != 0;
                run.style.isItalic = (bits & 2) != 0;
                run.style.isUnderline = (bits & 4) != 0;
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                continue;
            }
            run.text = unicode(g);
            if (cell >= 0 && cell < views.length) {
                runs.get(cell).add(run);
            }
        }
        for (int i = 0; i < views.length; i++) {
            text(views[i].getEditableText(), runs.get(i), i == 0 ? length : 0);
        }
    }

    private void text(Editable e, ArrayList<Run> runs, int length) {
        runs.sort((a, b) -> a.start - b.start);
        for (Run run : runs) {
            length = Math.max(length, run.start + run.text.length());
        }
        char[] chars = new char[length];
        Arrays.fill(chars, '\n');
        for (Run run : runs) {
            run.text.getChars(0, run.text.length(), chars, run.start);
        }
        String text = new String(chars);
        e.append(text);
        HashSet<Integer> aligned = new HashSet<Integer>();
        for (int i = 0; i < runs.size(); i++) {
            Run run = runs.get(i);
            int end = run.start + run.text.length();
            // runs the writer split at a line wrap go back into one span
            while (i + 1 < runs.size() && runs.get(i + 1).start == end && runs.get(i + 1).style.isSame(run.style)) {
                end += runs.get(++i).text.length();
            }
            style(e, run.start, end, run.style);
            int paragraph = text.lastIndexOf('\n', run.start - 1) + 1;
            if (run.align != 0 && aligned.add(paragraph)) {
                int next = text.indexOf('\n', run.start);
                e.setSpan(new AlignmentSpan.Standard(run.align == 1 ? Layout.Alignment.ALIGN_CENTER
                        : Layout.Alignment.ALIGN_OPPOSITE), paragraph, next < 0 ? length : next + 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
