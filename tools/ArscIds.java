/*
 * Build step run after aapt: Debian's aapt (v1) always gives type id 1 to attr, while the
 * hand-written R.java numbers its types from 1 (color) with no attr. public.xml pins every
 * resource one type higher, and this tool moves the app package's types down by one in
 * resources.arsc and in every compiled XML of the apk, dropping the empty attr type.
 * Usage: java tools/ArscIds.java target/app.apk
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Rewrites an apk through a temporary file: each entry is read whole, resources.arsc is rebuilt by
 * table, compiled XML is patched in place by xml, and the result then replaces the input.
 */
public class ArscIds {

    public static void main(String[] args) throws Exception {
        File apk = new File(args[0]);
        File tmp = new File(apk.getPath() + ".tmp");
        try (ZipFile in = new ZipFile(apk); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            for (Enumeration<? extends ZipEntry> en = in.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                byte[] data = in.getInputStream(e).readAllBytes();
                // table returns a new, shorter array because a type and a pool string are removed;
                // xml edits the bytes in place, since shifted ids keep their width.
                if (e.getName().equals("resources.arsc")) {
                    data = table(data);
                } else if (e.getName().endsWith(".xml")) {
                    xml(data);
                }
                ZipEntry n = new ZipEntry(e.getName());
                // A STORED entry needs its size and CRC before putNextEntry or ZipOutputStream
                // rejects it; they are recomputed because table can change the length. Other
                // entries get the stream's default deflate.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Moves a reference to this app's package (0x7fTTEEEE) one type down. */
    private static int shift(int id) {
        // Only package 0x7f ids with a type byte above 1 move: 0x7f030005 becomes 0x7f020005,
        // while 0x7f010002 and framework ids such as 0x01010000 come back unchanged.
        return (id >>> 24) == 0x7f && ((id >> 16) & 0xff) > 1 ? id - 0x10000 : id;
    }

    /** Shifts a Res_value at off when it holds a reference or an attribute reference. */
    private static void value(ByteBuffer b, int off) {
        // Res_value holds a 2-byte size, a reserved byte, the dataType at off+3 and the data at
        // off+4; 0x01 and 0x02 are the reference and attribute types, so literal values are never
        // shifted.
        int type = b.get(off + 3) & 0xff;
        if (type == 0x01 || type == 0x02) {
            b.putInt(off + 4, shift(b.getInt(off + 4)));
        }
    }

    /** Compiled XML: shifts the typed value of every attribute of every start tag. */
    private static void xml(byte[] data) {
        ByteBuffer b = le(data);
        // 0x0003 is the compiled XML chunk type; any other .xml entry is left as it is.
        if (b.getShort(0) != 0x0003) {
            return;
        }
        // Chunks are walked by their own size fields from the end of the file header, so string
        // pools and resource maps are skipped whole.
        int pos = b.getShort(2) & 0xffff;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff;
            int header = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0102) {
                int ext = pos + header;
                // The attribute extension follows the start-tag header; attributeStart,
                // attributeSize and attributeCount sit at +8, +10 and +12, and attributeStart
                // counts from the extension. Each attribute's typed value is 12 bytes in.
                int start = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) {
                    value(b, ext + start + i * attrSize + 12);
                }
            }
            pos += size;
        }
    }

    /** resources.arsc: rewrites the app package chunk with its types moved down by one. */
    private static byte[] table(byte[] data) {
        ByteBuffer b = le(data);
        int header = b.getShort(2) & 0xffff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, header);
        int pos = header;
        while (pos < data.length) {
            int size = b.getInt(pos + 4);
            byte[] chunk = new byte[size];
            System.arraycopy(data, pos, chunk, 0, size);
            // 0x0200 marks a package chunk; the global string pool passes through untouched.
            if ((b.getShort(pos) & 0xffff) == 0x0200) {
                chunk = pkg(chunk);
            }
            out.write(chunk, 0, chunk.length);
            pos += size;
        }
        byte[] res = out.toByteArray();
        // The package chunk shrinks, so the table's total size at offset 4 is recomputed from the
        // final length.
        le(res).putInt(4, res.length);
        return res;
    }

    private static byte[] pkg(byte[] data) {
        ByteBuffer b = le(data);
        int header = b.getShort(2) & 0xffff;
        // The package name fills bytes 12 to 267, so typeStrings, lastPublicType and keyStrings
        // sit at 268, 272 and 276; the type pool is the span between the two pool offsets.
        int typeStrings = b.getInt(268);
        int keyStrings = b.getInt(276);
        byte[] types = dropFirst(java.util.Arrays.copyOfRange(data, typeStrings, keyStrings));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, header);
        out.write(types, 0, types.length);
        // From the key pool on, chunks (the key pool, then typeSpec and type chunks) are copied
        // one by one after the new type pool, so the header offsets are fixed afterwards.
        int pos = keyStrings;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            byte[] chunk = java.util.Arrays.copyOfRange(data, pos, pos + size);
            pos += size;
            ByteBuffer c = le(chunk);
            if (type == 0x0202 || type == 0x0201) {
                int id = chunk[8] & 0xff;
                // Both typeSpec (0x0202) and type (0x0201) chunks keep the type id at byte 8; type
                // 1 is dropped and the rest move down, so type 3 becomes 2.
                if (id == 1) {
                    continue;
                }
                chunk[8] = (byte) (id - 1);
                if (type == 0x0201) {
                    entries(c);
                }
            }
            out.write(chunk, 0, chunk.length);
        }
        byte[] res = out.toByteArray();
        ByteBuffer r = le(res);
        r.putInt(4, res.length);
        // One fewer type name is public, and the key pool now starts right after the header and
        // the shorter type pool.
        r.putInt(272, r.getInt(272) - 1);
        r.putInt(276, header + types.length);
        return res;
    }

    /** Shifts the values, style parents and map values of every entry of a type chunk. */
    private static void entries(ByteBuffer c) {
        int header = c.getShort(2) & 0xffff;
        int count = c.getInt(12);
        int start = c.getInt(16);
        for (int i = 0; i < count; i++) {
            // Offsets follow the chunk header and are relative to entriesStart; -1 (0xFFFFFFFF)
            // marks an entry with no value in this configuration.
            int off = c.getInt(header + i * 4);
            if (off == -1) {
                continue;
            }
            int e = start + off;
            int size = c.getShort(e) & 0xffff;
            int flags = c.getShort(e + 2) & 0xffff;
            // Without the complex flag one Res_value follows the entry header (size bytes long);
            // with it, a map entry has a parent reference at +8, a count at +12, and 12-byte items
            // of name reference and Res_value.
            if ((flags & 0x0001) == 0) {
                value(c, e + size);
            } else {
                c.putInt(e + 8, shift(c.getInt(e + 8)));
                int n = c.getInt(e + 12);
                for (int m = 0; m < n; m++) {
                    int map = e + size + m * 12;
                    c.putInt(map, shift(c.getInt(map)));
                    value(c, map + 4);
                }
            }
        }
    }

    /** Rebuilds a string pool (no styles) without its first string, "attr". */
    private static byte[] dropFirst(byte[] pool) {
        ByteBuffer b = le(pool);
        int header = b.getShort(2) & 0xffff;
        int count = b.getInt(8);
        int flags = b.getInt(16);
        int stringsStart = b.getInt(20);
        List<byte[]> strings = new ArrayList<>();
        // Starting at 1 skips string 0; each kept string spans from its offset to the next, and
        // the last runs to the pool's end, taking its old padding along.
        for (int i = 1; i < count; i++) {
            int from = stringsStart + b.getInt(header + i * 4);
            int to = i + 1 < count ? stringsStart + b.getInt(header + (i + 1) * 4) : pool.length;
            strings.add(java.util.Arrays.copyOfRange(pool, from, to));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            offsets[i] = body.size();
            body.write(strings.get(i), 0, strings.get(i).length);
        }
        while (body.size() % 4 != 0) {
            body.write(0);
        }
        int newStart = header + offsets.length * 4;
        ByteBuffer res = ByteBuffer.allocate(newStart + body.size()).order(ByteOrder.LITTLE_ENDIAN);
        // The new header keeps type, header size and flags and sets styleCount and stylesStart to
        // 0; with a 28-byte header and two kept strings, stringsStart becomes 28 + 2 * 4 = 36.
        res.putShort((short) 0x0001).putShort((short) header).putInt(newStart + body.size())
                .putInt(offsets.length).putInt(0).putInt(flags).putInt(newStart).putInt(0);
        for (int o : offsets) {
            res.putInt(o);
        }
        res.put(body.toByteArray());
        return res.array();
    }
}
