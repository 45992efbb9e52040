/*
 * Extends Android's ExifInterface with its own parse of a JPEG's Exif APP1 segment to read the
 * resolution tags and to compute the image's printed size in inches. The constructor lets the base
 * class parse the file; loadAttributes then copies the segment's TIFF data into a byte array,
 * walks IFD0 with TiffUtility and IFD entry readers, and stores what it finds in mAttributes.
 * getAttribute and getAttributeInt prefer the base class's value and fall back to mAttributes.
 * getImageWidthInch and getImageHeightInch combine pixel size, resolution and resolution unit.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class ExifInterfaceEx extends ExifInterface {
    /**
     * Bytes per read of a marker or length field in isExistExifHeader.
     */
    public static final int BUFFER_SIZE = 2;
    private static final int IFDTAG_RESOLUTION_UNIT = 0x0128;
    private static final int IFDTAG_X_RESOLUTION = 0x011a;
    private static final int IFDTAG_Y_RESOLUTION = 0x011b;
    public static final String TAG_RESOLUTION_UNIT = "ResolutionUnit";
    public static final String TAG_X_RESOLUTION = "XResolution";
    public static final String TAG_Y_RESOLUTION = "YResolution";
    /**
     * Maps numeric TIFF tag IDs to the string keys used in mAttributes.
     */
    private static final Map<Integer, String> IFDTAG2TAG = new HashMap<>();

    static {
        IFDTAG2TAG.put(IFDTAG_X_RESOLUTION, TAG_X_RESOLUTION);
        IFDTAG2TAG.put(IFDTAG_Y_RESOLUTION, TAG_Y_RESOLUTION);
        IFDTAG2TAG.put(IFDTAG_RESOLUTION_UNIT, TAG_RESOLUTION_UNIT);
    }

    /**
     * Filled once during construction; ResolutionUnit is stored as a Long and the two resolutions
     * as rational64u.
     */
    private final Map<String, Object> mAttributes = new HashMap<>();

    /**
     * One 12-byte directory entry made of a 2-byte tag, a 2-byte type, a 4-byte count and a 4-byte
     * value-or-offset field, read from the cursor's current position.
     */
    private class IFD {
        public static final int IFDTYPE_BYTE = 1;
        public static final int IFDTYPE_ASCII = 2;
        public static final int IFDTYPE_SHORT = 3;
        public static final int IFDTYPE_LONG = 4;
        public static final int IFDTYPE_RATIONAL = 5;
        public static final int IFDTYPE_UNDEFINED = 7;
        public static final int IFDTYPE_SLONG = 9;
        public static final int IFDTYPE_SRATIONAL = 10;
        public static final int SIZE_OF_IFD = 12;
        public int tag_w;
        public int type_w;
        public long count_l;
        public long val_l;

        public IFD(TiffUtility file) {
            tag_w = (int) file.read(2);
            type_w = (int) file.read(2);
            count_l = file.read(4);
            // Each branch takes exactly 4 bytes for the value field, so the cursor ends 12 bytes
            // after the entry's start, ready for the next entry.
            switch (type_w) {
                case IFDTYPE_BYTE:
                    val_l = file.read(1);
                    file.skipBytes(3);
                    break;
                case IFDTYPE_ASCII:
                    // ASCII text of 4 or more bytes has its offset in this field; shorter text is
                    // stored in the field itself.
                    if (count_l >= 4) {
                        val_l = file.read(4);
                    } else {
                        val_l = file.read(count_l);
                        file.skipBytes((int) (4 - count_l));
                    }
                    break;
                case IFDTYPE_SHORT:
                    val_l = file.read(2);
                    file.skipBytes(2);
                    break;
                default:
                    // For rational types this is the offset of the 8-byte value, counted from the
                    // start of the TIFF header.
                    val_l = file.read(4);
                    break;
            }
        }
    }

    /**
     * A cursor over the TIFF bytes whose position 0 is the TIFF header, so offsets found in IFD
     * entries can be used directly.
     */
    private class TiffUtility {
        public static final int SIZE_OF_SHORT = 2;
        public static final int SIZE_OF_LONG = 4;
        private final byte[] mBuf;
        private final boolean mBigEndian;
        private long mLoc = 0;

        public TiffUtility(byte[] buf) {
            mBuf = buf;
            // A buffer starting with 'M' is read big-endian; any other first byte means
            // little-endian.
            mBigEndian = buf[0] == 'M';
        }

        public TiffUtility cloneSeekAs() {
            // The copy shares the byte array but has its own cursor, so reads through it leave the
            // original's position unchanged.
            TiffUtility _cloneInstance = new TiffUtility(mBuf);
            _cloneInstance.mLoc = mLoc;
            return _cloneInstance;
        }

        public TiffUtility cloneSeekAs(long ofs) {
            TiffUtility _cloneInstance = new TiffUtility(mBuf);
            _cloneInstance.mLoc = ofs;
            return _cloneInstance;
        }

        private long readUnsignedByte() {
            // Reading past the end throws ArrayIndexOutOfBoundsException, which loadAttributes
            // catches.
            return (long) mBuf[(int) mLoc++] & 0xff;
        }

        public long read(long cnt) {
            long _value = 0;
            // At most 4 bytes make up the value; for example, bytes 0x34 0x12 give 0x1234
            // little-endian and 0x3412 big-endian.
            long _cnt = cnt > 4 ? 4 : cnt;
            if (mBigEndian) {
                for (int _loc = 0; _loc < _cnt; _loc++) {
                    _value = (_value << 8) & 0xffffffffL;
                    _value += readUnsignedByte();
                }
            } else {
                for (int _loc = 0; _loc < _cnt; _loc++) {
                    long _thisValue = readUnsignedByte() << (int) (_loc * 8);
                    _value = (_value + (_thisValue & 0xffffffffL)) & 0xffffffffL;
                }
            }
            return _value;
        }

        public long read(long ofs, long cnt) {
            seek(ofs);
            return read(cnt);
        }

        public void seek(long loc) {
            mLoc = loc;
        }

        public int skipBytes(int count) {
            mLoc += count;
            return count;
        }
    }

    public class rational64u {
        public double numerator = 0.0;
        public double denominator = 0.0;

        @Override
        public String toString() {
            return String.format("%.0f/%.0f", numerator, denominator);
        }

        public double toDouble() {
            return numerator / denominator;
        }
    }

    public final int RESOLUTION_UNIT_VALUE_NONE = 1;
    public final int RESOLUTION_UNIT_VALUE_INCH = 2;
    public final int RESOLUTION_UNIT_VALUE_CM = 3;

    private final File mFilename;
    private final double CM2INCH_DENOMINATOR = 2.54f;
    /**
     * Multiplying pixels by a per-centimetre resolution gives centimetres; this factor turns them
     * into inches.
     */
    private final double CM2INCH = 0.39370079f;

    public ExifInterfaceEx(String filename) throws IOException {
        super(filename);

        mFilename = new File(filename);
        loadAttributes(mFilename);
    }

    @Override
    public String getAttribute(String tag) {
        // The base class's value wins; mAttributes is consulted only when it has none, and a
        // rational is returned as "numerator/denominator".
        String _attribute = super.getAttribute(tag);
        if (_attribute == null) {
            Object _atr = mAttributes.get(tag);
            if (_atr == null) {
                _attribute = null;
            } else if (_atr instanceof Long) {
                _attribute = ((Long) _atr).toString();
            } else if (_atr instanceof Integer) {
                _attribute = ((Integer) _atr).toString();
            } else if (_atr instanceof rational64u) {
                _attribute = ((rational64u) _atr).toString();
            } else {
                _attribute = null;
            }
        }
        return _attribute;
    }

    @Override
    public int getAttributeInt(String tag, int defaultValue) {
        // The check calls the base getAttribute, not this class's override, so the fallback is
        // used only when the base parser lacks the tag.
        if (super.getAttribute(tag) != null) {
            defaultValue = super.getAttributeInt(tag, defaultValue);
        } else {
            Object _atr = mAttributes.get(tag);
            if (_atr == null) {
            } else if (_atr instanceof Long) {
                defaultValue = ((Long) _atr).intValue();
            } else if (_atr instanceof Integer) {
                defaultValue = (Integer) _atr;
            }
        }
        return defaultValue;
    }

    public rational64u getAttributeIntRational64u(String tag) {
        // Gives null when the tag is absent or not stored as a rational; only XResolution and
        // YResolution are stored as rationals.
        Object _atr = mAttributes.get(tag);
        if (_atr == null) {
            _atr = null;
        } else if (_atr instanceof rational64u) {
            _atr = (rational64u) _atr;
        } else {
            _atr = null;
        }
        return (rational64u) _atr;
    }

    public double getImageWidthInch(double defaultValue) {
        return getImageInch(ExifInterface.TAG_IMAGE_WIDTH, TAG_X_RESOLUTION, defaultValue);
    }

    public double getImageHeightInch(double defaultValue) {
        return getImageInch(ExifInterface.TAG_IMAGE_LENGTH, TAG_Y_RESOLUTION, defaultValue);
    }

    /**
     * Example: 2480 px at 300/1 with unit 2 gives 8.27 inches; at 118/1 with unit 3 it gives
     * 2480/118 × 0.3937 ≈ 8.27. A missing pixel size, missing resolution or unit 1 returns
     * defaultValue.
     */
    private double getImageInch(String tagPx, String tagResolution, double defaultValue) {
        int _pix = getAttributeInt(tagPx, -1);
        if (_pix >= 0) {
            rational64u _res = getAttributeIntRational64u(tagResolution);
            if (_res != null) {
                int _unit = getAttributeInt(TAG_RESOLUTION_UNIT, RESOLUTION_UNIT_VALUE_NONE);
                switch (_unit) {
                    case RESOLUTION_UNIT_VALUE_INCH:
                        defaultValue = _pix / _res.toDouble();
                        break;
                    case RESOLUTION_UNIT_VALUE_CM:
                        defaultValue = _pix / _res.toDouble() * CM2INCH;
                        break;
                    default:
                        break;
                }
            }
        }
        return defaultValue;
    }

    private void loadAttributes(File file) throws IOException {
        byte[] _buf = loadTiffData(file);
        TiffUtility _tiffBuf = new TiffUtility(_buf);

        try {
            // Bytes 4–7 of the TIFF header give the offset of IFD0, and each IFD starts with a
            // 2-byte entry count.
            long _ifdOfs0 = _tiffBuf.read(4, 4);
            long _ifd0Items = _tiffBuf.read(_ifdOfs0, 2);
            // IFD0 is parsed on a copy, so _tiffBuf stays just after the entry count.
            loadAttributesIfd0(_tiffBuf.cloneSeekAs(), _ifd0Items);

            // Skipping count × 12 bytes reaches the 4-byte offset of the next IFD.
            _tiffBuf.skipBytes((int) (IFD.SIZE_OF_IFD * _ifd0Items));
            long _ifdOfs1 = _tiffBuf.read(4);
            long _ifd1Items = _tiffBuf.read(_ifdOfs1, 2);
            loadAttributesIfd1(_tiffBuf, _ifd1Items);
        } catch (ArrayIndexOutOfBoundsException _e) {
        }
    }

    private void loadAttributesIfd0(TiffUtility tiffBuf, long items) {
        for (long _cnt = 0; _cnt < items; _cnt++) {
            IFD _ifd = new IFD(tiffBuf);
            switch (_ifd.tag_w) {
                case IFDTAG_X_RESOLUTION:
                case IFDTAG_Y_RESOLUTION:
                    // val_l is the offset of two 4-byte unsigned values: numerator, then
                    // denominator.
                    TiffUtility _newTiff = tiffBuf.cloneSeekAs(_ifd.val_l);
                    rational64u _val = new rational64u();
                    _val.numerator = _newTiff.read(4) & 0xffffffffL;
                    _val.denominator = _newTiff.read(4) & 0xffffffffL;
                    mAttributes.put(IFDTAG2TAG.get(_ifd.tag_w), _val);
                    break;
                case IFDTAG_RESOLUTION_UNIT:
                    // Stored as a Long, so getAttributeInt reads it through its Long branch.
                    mAttributes.put(IFDTAG2TAG.get(_ifd.tag_w), _ifd.val_l);
                    break;
                default:
                    break;
            }
        }
    }

    private void loadAttributesIfd1(TiffUtility tiffBuf, long items) {
    }

    private byte[] loadTiffData(File file) throws IOException {
        FileInputStream inStream = new FileInputStream(file.getPath());
        try {
            int _size;
            // A result of 8 or less means the marker checks failed; otherwise the stream now sits
            // at the start of the TIFF header.
            if (8 >= (_size = isExistExifHeader(inStream))) {
                throw new IOException("_size <= SIZEOF_HEADMIN");
            }

            byte[] _tiffBuf = new byte[_size];

            int _readed = inStream.read(_tiffBuf, 0, _size);

            // A single read call that returns fewer bytes than the segment size raises an
            // IOException instead of leaving partial data to parse.
            if (_readed != _size) {
                throw new IOException("read MM/II\uff5ethumb.EOD _readed != _size");
            }

            return _tiffBuf;
        } finally {
            inStream.close();
        }
    }

    /**
     * Makes the same marker checks as the stream version, reading from a RandomAccessFile.
     */
    private int isExistExifHeader(RandomAccessFile file) throws IOException {
        int result = 0;

        if (file.readShort() == (short) 0xffd8) {
            if (file.readShort() == (short) 0xffe1) {
                int _size = file.readUnsignedShort();
                // "Exif" identifier of the APP1 segment
                if (file.readInt() == 0x45786966) {
                    file.readShort();
                    result = _size - 8;
                }
            }
        }

        return result;

    }

    /**
     * Expects the SOI marker immediately followed by APP1, so a JPEG whose first segment is
     * something else, such as JFIF's APP0, gives 0.
     */
    private int isExistExifHeader(FileInputStream fileStream) throws IOException {
        int result = 0;
        if (fileStream != null) {
            byte[] buffer = new byte[BUFFER_SIZE];
            fileStream.read(buffer);

            short wCheckSize = (short) ((buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF);
            if (wCheckSize != (short) 0xffd8) {
                return result;
            }

            fileStream.read(buffer);
            wCheckSize = (short) ((buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF);
            if (wCheckSize != (short) 0xffe1) {
                return result;
            }

            fileStream.read(buffer);
            wCheckSize = (short) ((buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF);

            final short RSIZE_OF_HEADMIN = 8;
            // The length is unsigned: 32768 or more must not turn negative.
            int _size = wCheckSize & 0xffff;

            // "Exif" identifier of the APP1 segment
            byte[] identifier = new byte[4];
            fileStream.read(identifier);
            int exifId = (identifier[0] & 0xFF) << 24 | (identifier[1] & 0xFF) << 16
                    | (identifier[2] & 0xFF) << 8 | identifier[3] & 0xFF;
            if (exifId != 0x45786966) {
                return result;
            }

            fileStream.read(buffer);
            // The length counts its own 2 bytes plus the 6 bytes of "Exif" and padding; for
            // example, 4096 leaves 4088 bytes of TIFF data.
            result = _size - RSIZE_OF_HEADMIN;
        }
        return result;
    }

}
