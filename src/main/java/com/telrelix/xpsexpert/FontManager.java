/*
 * Builds and queries a shared list of fonts in the static fonts field, using the static
 * assetManager and fontDir, which must be set before any method that opens assets. enumerateFonts
 * opens each file in the asset folder and reads a name from it through TTFAnalyzer over a
 * RandomAccessStream. It then sorts the list by name and can write it out as an XML font map.
 * enumerateFontsFromFontMap instead rebuilds the list from such a map, once. Lookups search the
 * list linearly, and typefaceOfTtfFont loads a Typeface and caches it on each entry.
 */
package com.telrelix.xpsexpert;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Xml;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class FontManager {
    /**
     * One font entry. The regular, bold, italic and bold italic file names and the two names are
     * fixed at construction. The public fields are left for callers to set, except typeface, which
     * typefaceOfTtfFont caches.
     */
    public static class TTFFont {
        private String _ttf, _bttf, _ittf, _bittf;
        private String _name;
        private String _displayName;
        public boolean processed, used, system;
        public int location;
        public Typeface typeface;
        public float ascent, descent, leading;
        public String documentFontName;
        public TTFFont(String ttf, String bttf, String ittf, String bittf, String name, String displayName)
        {
            _ttf = ttf;
            _bttf = bttf;
            _ittf = ittf;
            _bittf = bittf;
            _name = name;
            _displayName = displayName;
        }

        public String getTtf() {
            return _ttf;
        }

        public String getBttf() {
            return _bttf;
        }

        public String getIttf() {
            return _ittf;
        }

        public String getBittf() {
            return _bittf;
        }

        public String getName() {
            return _name;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }
    /**
     * Shared list filled by either enumeration method; the lookups below throw
     * NullPointerException until one of them has run.
     */
    public static ArrayList<TTFFont> fonts;
    public static AssetManager assetManager;
    /**
     * Asset folder, relative to the asset root, that is listed for fonts; a ttf name is appended
     * to it after a slash to open that file.
     */
    public static String fontDir;
    public final static int FONT_BUILTIN = 0;
    public final static int FONT_USER = 1;
    public final static int FONT_DOCUMENT = 2;
    /**
     * Replaces the list on every call. A file that can't be opened or read is skipped and its
     * stack trace printed. A failure listing the folder leaves the list empty, and an empty list
     * returns before sorting or writing the map.
     */
    public static void enumerateFonts(boolean genFontMapXml, File ttfFontMapXml)
    {
        fonts = new ArrayList<>();
        String name;
        TTFAnalyzer ttfAnalyzer = new TTFAnalyzer();
        try {
            String []fontNames = assetManager.list(fontDir);
            for(String str: fontNames)
            {
                name = fontDir + "/" + str;
                InputStream inputStream;
                try {
                    inputStream = assetManager.open(name, AssetManager.ACCESS_RANDOM);
                    // Wrapping the asset stream lets the analyzer seek back and forth, since bytes
                    // are kept in memory as they are read.
                    FontManager.RandomAccessStream fontStream = new FontManager.RandomAccessStream(inputStream);
                    String fontName = ttfAnalyzer.getTtfFontName(fontStream);
                    if (fontName != null)
                    {
                        // The asset file name goes into the ttf slot, and the name read from the
                        // font's name table into both the name and the display name.
                        TTFFont ttfFont = new FontManager.TTFFont(str, null, null, null, fontName, fontName);
                        fonts.add(ttfFont);
                    }
                    fontStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fonts.isEmpty()) return;
        // Ordering uses case-sensitive String.compareTo on the name, so for example "Zeta" sorts
        // before "alpha".
        fonts.sort(new Comparator<TTFFont>() {
            @Override
            public int compare(TTFFont o1, TTFFont o2) {
                return o1.getName().compareTo(o2.getName()) < 0 ? -1 : o1.getName().compareTo(o2.getName()) > 0 ? 1 : 0;
            }
        });
        // The map holds names and asset files in sorted order, and enumerateFontsFromFontMap can
        // read it back instead of opening every asset.
        if (genFontMapXml)
            buildTtfFontMapXml(fonts, ttfFontMapXml);
    }
    /**
     * Loads the list only when no list exists yet. Later calls return at once, even if the first
     * parse failed partway, because the empty list is created before parsing. Entries keep
     * document order and are not sorted.
     */
    public static void enumerateFontsFromFontMap(InputStream inputStream)
    {
        if (fonts != null)
            return;
        fonts = new ArrayList<>();
        try {
            Xml.parse(inputStream, Xml.Encoding.UTF_8, new ContentHandler() {
                @Override
                public void setDocumentLocator(Locator locator) {

                }
                @Override
                public void startDocument() throws SAXException {

                }

                @Override
                public void endDocument() throws SAXException {

                }

                @Override
                public void startPrefixMapping(String s, String s1) throws SAXException {

                }

                @Override
                public void endPrefixMapping(String s) throws SAXException {

                }

                @Override
                public void startElement(String s, String s1, String s2, Attributes attributes) throws SAXException {
                    // Only elements whose local name is font count; the root fonts element and any
                    // other tag are ignored.
                    if(s1.compareTo("font") == 0)
                    {
                        String name = attributes.getValue("name");
                        String DisplayName= name;
                        // With uppercase set to 1, only the display name is upper-cased; the
                        // lookup name keeps its case.
                        String uppercase = attributes.getValue("uppercase");
                        if (uppercase != null && uppercase.compareTo("1") == 0)
                            DisplayName = DisplayName.toUpperCase();
                        // tail trims limit + 1 trailing characters from both names, after any
                        // upper-casing. For example, name "Arial-Bold" with tail 4 loses 5
                        // characters and becomes "Arial".
                        String tail = attributes.getValue("tail");
                        if (tail != null)
                        {
                            int limit = Integer.parseInt(tail);
                            name = name.substring(0, name.length() - (limit + 1));
                            DisplayName = DisplayName.substring(0, DisplayName.length() - (limit + 1));
                        }
                        TTFFont ttfFont = new TTFFont(attributes.getValue("ttf"),
                                attributes.getValue("B"), attributes.getValue("I"), attributes.getValue("BI"),
                                name, DisplayName);
                        // Entries read from a map get their Typeface loaded from assets right
                        // away, while enumerateFonts leaves typeface null until typefaceOfTtfFont
                        // is called.
                        ttfFont.typeface = typefaceOfTtfFont(ttfFont);
                        FontManager.fonts.add(ttfFont);
                    }
                }

                @Override
                public void endElement(String s, String s1, String s2) throws SAXException {

                }

                @Override
                public void characters(char[] chars, int i, int i1) throws SAXException {

                }

                @Override
                public void ignorableWhitespace(char[] chars, int i, int i1) throws SAXException {

                }

                @Override
                public void processingInstruction(String s, String s1) throws SAXException {

                }

                @Override
                public void skippedEntity(String s) throws SAXException {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

    }
    private void parseTtfFontMapXml(ArrayList<TTFFont> fonts)
    {
    }

    /**
     * Case-insensitive match on the lookup name; returns the first hit in list order, or null.
     */
    public static TTFFont ttfFontExist(String name)
    {
        for(TTFFont ttfFont: fonts) {
            if (ttfFont.getName().compareToIgnoreCase(name) == 0){
                return ttfFont;
            }

        }
        return null;
    }
    /**
     * Same search, but on the regular-face file name taken from the ttf attribute or the asset
     * listing.
     */
    public static TTFFont ttfFontExistByTtfName(String name)
    {
        for(TTFFont ttfFont: fonts) {
            if (ttfFont.getTtf().compareToIgnoreCase(name) == 0) {
                return ttfFont;
            }
        }
        return null;
    }
    /**
     * Returns the cached Typeface when present. Otherwise it loads the face from fontDir plus the
     * ttf name and stores it on the entry, so a font is created from assets once while its
     * typeface field stays set.
     */
    public static Typeface typefaceOfTtfFont(TTFFont ttfFont)
    {
        String fullName;
        if (ttfFont.typeface != null)
            return ttfFont.typeface;
        fullName = fontDir + "/" + ttfFont.getTtf();

        ttfFont.typeface = Typeface.createFromAsset(assetManager, fullName);
        return ttfFont.typeface;
    }
    /**
     * Takes a full file system path, not an asset name, and caches nothing.
     */
    public static Typeface typefaceOfTtfFont(String fullTtfFileName)
    {
        return Typeface.createFromFile(fullTtfFileName);
    }
    /**
     * Deletes any existing file and writes a new map: a fonts root with one font element per
     * entry, each carrying name and ttf attributes, tab-indented and separated by the platform
     * line separator. Errors are printed, not thrown, so the caller can't tell whether the write
     * succeeded.
     */
    private static void buildTtfFontMapXml(ArrayList<TTFFont> fonts, File xmlName)
    {
        try {
            if (xmlName.exists())
                xmlName.delete();
            xmlName.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream writer;
        try {
            writer = new FileOutputStream(xmlName);
        } catch (FileNotFoundException e) {
            writer = null;
            e.printStackTrace();
        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            String eol = System.getProperty("line.separator");
            serializer.setOutput(writer, "UTF-8");
            serializer.startDocument(null, false);
            serializer.text(eol);
            serializer.startTag(null, "fonts");
            serializer.text(eol);
            for(TTFFont ttfFont: fonts) {
                serializer.text("\t");
                serializer.startTag(null, "font");
                serializer.attribute(null, "name", ttfFont.getName());
                serializer.attribute(null, "ttf", ttfFont.getTtf());
                serializer.text("");
                serializer.endTag(null, "font");
                serializer.text(eol);
            }
            serializer.endTag(null, "fonts");
            serializer.endDocument();
            serializer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Gives seeking and big-endian reads over either a RandomAccessFile, to which it delegates, or
     * a plain InputStream. The stream is copied into 512-byte blocks on demand, so any position
     * already read can be revisited. Seeking past buffered data only moves the pointer; the bytes
     * are fetched on the next read.
     */
    public static final class RandomAccessStream extends InputStream {
        public RandomAccessStream(InputStream inStream) {
            super();
            pointer = 0;
            data = new Vector();
            length = 0;
            foundEOS = false;
            in = inStream;
        }
        /**
         * In this mode the buffering fields stay unset, and every read, seek, position query and
         * close goes to the file.
         */
        public RandomAccessStream(RandomAccessFile file)
        {
            raf = file;
        }
        public int getFilePointer() throws IOException
        {
            return (int) ((raf != null) ? raf.getFilePointer() : pointer);
        }
        public long getLongFilePointer() throws IOException
        {
            return (raf != null) ? raf.getFilePointer() : pointer;
        }
        @Override
        public int read() throws IOException {
            byte[] buffer;

            if (raf != null)
                return raf.read();
            // readUntil reports how far data is buffered toward the wanted end; less than pointer
            // + 1 means the position lies past end of stream.
            if (readUntil(pointer + 1) < pointer + 1)
                return -1;
            // Block index is pointer >> 9 and offset is pointer & 511, so pointer 1000 reads byte
            // 488 of block 1.
            buffer = (byte[]) data.elementAt((int) (pointer >> BLOCK_SHIFT));
            // Masking gives 0 to 255, so -1 only ever means end of stream.
            return buffer[(int) (pointer++ & BLOCK_MASK)] & 0xFF;
        }
        @Override
        public int read(byte b[], int off, int len) throws IOException {
            long read;
            int left;
            byte[] buffer;

            Objects.requireNonNull(b);
            if (raf != null)
                return raf.read(b, off, len);
            if (off < 0 || len < 0 || len + off > b.length) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0)
                return 0;
            read = readUntil(pointer + len);
            if (read <= pointer)
                return -1;

            buffer = (byte[]) data.elementAt((int) (pointer >> BLOCK_SHIFT));

            // Copies only up to the end of the current block or of the data, so it can return
            // fewer than len bytes. Callers needing all of them use readFully.
            left = (int) Math.min(Math.min(len, BLOCK_SIZE - (int) (pointer & BLOCK_MASK)), read - pointer);
            // Example: at pointer 1000 with len 100, only 24 bytes remain in block 1, so 24 are
            // copied and the next call starts in block 2.
            System.arraycopy(buffer, (int) (pointer & BLOCK_MASK), b, off, left);
            pointer += left;
            return left;
        }
        final public void readFully(byte b[]) throws IOException {
            readFully(b, b.length);
        }
        /**
         * Repeats read until totalRead bytes are in b. At end of stream it returns without an
         * exception, leaving the rest of b as it was.
         */
        final public void readFully(byte b[], int totalRead) throws IOException {
            int offset = 0;
            do {
                int result = read(b, offset, totalRead - offset);
                if (result < 0)
                    break;
                else
                    offset += result;
            } while (offset < totalRead);
        }
        // Buffers the source stream block by block until the given position is available
        private long readUntil(long pointer) throws IOException {
            // length counts bytes buffered so far; a position below it needs no I/O and is
            // returned as is.
            if (pointer < length)
                return pointer;
            if (foundEOS)
                return length;
            // Starts at the block that would hold byte length and fills through the block holding
            // pointer. Until end of stream every block is filled completely, so that block is
            // always a new one. Example: length 0 and pointer 1 add block 0 and fill up to 512
            // bytes.
            int readLength = length;
            int idx = readLength >> BLOCK_SHIFT;
            int lastIdx = (int) (pointer >> BLOCK_SHIFT);
            for (int i = idx; i <= lastIdx; i++) {
                byte buffer[] = new byte[BLOCK_SIZE];
                data.addElement(buffer);
                int left = BLOCK_SIZE;
                int offset = 0;
                while (left > 0) {
                    int read = in.read(buffer, offset, left);
                    if (read == -1) {
                        // The partly filled block stays in data, and the flag makes later calls
                        // return length without touching the source.
                        foundEOS = true;
                        return length;
                    }
                    offset += read;
                    left -= read;
                    length += read;
                }
            }
            return length;
        }

        /**
         * Negative positions become 0 in buffered mode; in file mode the value goes straight to
         * RandomAccessFile.seek.
         */
        public void seek(long seekPos) throws IOException {
            if (raf != null) {
                raf.seek(seekPos);
                return;
            }
            if (seekPos < 0)
                pointer = 0;
            else
                pointer = seekPos;
        }
        public void seek(int seekPos) throws IOException {
            // Reads the int as unsigned, so -1 seeks to 4294967295 and table offsets at or above
            // 2^31 stay positive.
            long lPos= seekPos & 0xFFFFFFFFL;
            if (raf != null) {
                raf.seek(lPos);
                return;
            }
            if (lPos < 0)
                pointer = 0;
            else
                pointer = lPos;
        }
        /**
         * Big-endian: bytes 00 01 00 00 give 65536. OR-ing the four values is negative only when
         * one of them is -1, so end of stream throws EOFException.
         */
        final public int readInt() throws IOException {
            int ch1 = read();
            int ch2 = read();
            int ch3 = read();
            int ch4 = read();
            if ((ch1 | ch2 | ch3 | ch4) < 0)
                throw new EOFException();
            return  (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
        }
        final public long readLong() throws IOException {
            // The low half is masked so that its sign bit doesn't subtract from the high half.
            return ((long)(readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
        }
        final public double readDouble() throws IOException {
            return Double.longBitsToDouble(readLong());
        }
        final public short readShort() throws IOException {
            int ch1 = read();
            int ch2 = read();
            if ((ch1 | ch2) < 0)
                throw new EOFException();
            // The cast keeps 16 bits, so bytes FF FE give -2.
            return (short) ((ch1 << 8) + ch2);
        }
        final public float readFloat() throws IOException {
            return Float.intBitsToFloat(readInt());
        }
        private boolean foundEOS;
        private InputStream in;
        private int length;
        private long pointer;
        private RandomAccessFile raf;
        private Vector data;

        private static final int BLOCK_SIZE = 512;
        private static final int BLOCK_MASK = BLOCK_SIZE - 1;
        private static final int BLOCK_SHIFT = 9;

        @Override
        public void close() throws IOException {
            if (raf != null)
                raf.close();
            else
            {
                data.removeAllElements();
                in.close();
            }
        }
    }
    /**
     * Reads the name from a font file on disk. Returns null when the file can't be opened, its
     * first tag isn't accepted, or no name record matches.
     */
    public static String getTtfFamilyName(String ttfFileName)
    {
        String fontFamilyName = null;
        InputStream inputStream;
        FontManager.RandomAccessStream fontStream;
        FontManager.TTFAnalyzer ttfAnalyzer = new FontManager.TTFAnalyzer();
        try {
            inputStream = new FileInputStream(ttfFileName);
            fontStream = new FontManager.RandomAccessStream(inputStream);
            fontFamilyName = ttfAnalyzer.getTtfFontName(fontStream);
            fontStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fontFamilyName;
    }
    /**
     * Walks a TrueType table directory to extract one name string. The helper readers all go
     * through _file, which getTtfFontName sets on each call.
     */
    private static class TTFAnalyzer
    {
        public String getTtfFontName(FontManager.RandomAccessStream fontStream)
        {
            int tableTag;
            try {
                _file = fontStream;
                tableTag = readDword();
                // Only these two leading values are accepted; any other first four bytes return
                // null.
                if (tableTag != 0x74727565 && tableTag != 0x00010000)
                    return null;
                int numOfTables = readWord();
                // skip searchRange, entrySelector and rangeShift
                readWord();
                readWord();
                readWord();
                int offset;
                int length;
                // Each directory entry is four big-endian 32-bit values: tag, checksum, offset and
                // length.
                for(int index = 0; index < numOfTables; index++)
                {
                    tableTag = readDword();
                    readDword(); // checksum
                    offset = readDword();
                    length = readDword();
                    if (tableTag == 0x6e616d65) // 'name' table
                    {
                        // An entry too short for the 6-byte header, or with its offset's sign bit
                        // set, is skipped and the scan goes on.
                        if (length < 6 || offset < 0)
                            continue;
                        // The copy is capped at NAME_TABLE_MAX_SIZE. If the stream ends early, the
                        // rest of the array stays zero because readFully stops quietly.
                        byte []namesBytes = new byte[Math.min(length, NAME_TABLE_MAX_SIZE)];
                        _file.seek(offset);
                        read(namesBytes);
                        // Header words: the record count at byte 2 and the start of string storage
                        // at byte 4, both relative to the table start.
                        int namesCount = getWord(namesBytes, 2);
                        int strOffset = getWord(namesBytes, 4);
                        for(int i = 0; i < namesCount; i++) {
                            // Records are 12 bytes each after the 6-byte header, so record 2
                            // starts at 6 + 24 = 30.
                            int nameIdx = 6 + 12 * i;
                            if (nameIdx + 12 > namesBytes.length)
                                break;
                            int platformID = getWord(namesBytes, nameIdx);
                            int encodingID = getWord(namesBytes, nameIdx + 6);
                            // Takes the first record whose word at offset 0 is 1 and whose word at
                            // offset 6 is 4; its length and offset words then locate the string.
                            if (encodingID == 4 && platformID == 1) {
                                int nameLength = getWord(namesBytes, nameIdx + 8);
                                int nameOffset = getWord(namesBytes, nameIdx + 10);
                                int strIdx = strOffset + nameOffset;
                                // A string reaching the end of the copied table is passed over and
                                // later records are tried. The bytes are decoded with the platform
                                // default charset.
                                if (strIdx >= 0 && strIdx + nameLength < namesBytes.length)
                                    return new String(namesBytes, strIdx, nameLength);
                            }
                        }
                    }
                }

            } catch (IOException e) {
                // not a readable TrueType font
            }
            // Reached when no directory entry yields a name or a read throws.
            return null;
        }
        private int readByte() throws IOException
        {
            byte[] buffer = new byte[1];
            _file.readFully(buffer);
            return buffer[0] & 0xFF;
        }
        private int readWord() throws IOException
        {
            int ch1 = readByte() << 8;
            int ch2 = readByte();
            return ch1 | ch2;
        }
        private int readDword() throws IOException
        {

            int ch1 = readByte() << 24;
            int ch2 = readByte() << 16;
            int ch3 = readByte() << 8;
            int ch4 = readByte();
            return  ch1 | ch2 | ch3 | ch4;
        }
        private void read(byte[] buffer) throws IOException
        {
            _file.readFully(buffer);
        }
        private int getWord(byte[] buffer, int offset)
        {
            // Big-endian unsigned 16-bit value in the range 0 to 65535.
            return (buffer[offset] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF);
        }
        private RandomAccessStream _file = null;
        // largest name table that its 16-bit record count and string offsets can address
        private static final int NAME_TABLE_MAX_SIZE = 6 + 12 * 0xFFFF;
    }
}
