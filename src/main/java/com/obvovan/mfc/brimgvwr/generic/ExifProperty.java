/*
 * Checks that a JPEG file opens with SOI then an APP1 segment carrying the IFFTAG_EXIF identifier,
 * and loads the TIFF block that follows into memory. getThumbnail then walks that block: it reads
 * the IFD0 offset from the TIFF header, skips IFD0's entries to reach the IFD1 offset, and scans
 * IFD1 for the embedded JPEG's offset and length tags. It writes those bytes out through copyFile.
 * TiffUtility wraps the buffer with one read cursor and a byte order taken from its first byte.
 * IFD decodes the 12-byte entry at that cursor and advances it, so all reads depend on where the
 * previous read left the cursor.
 */
package com.obvovan.mfc.brimgvwr.generic;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ExifProperty {
  // -- user definitions--
  //
  private final TiffUtility mTiffBuf;

  // -- user exceptions--
  //
  public class ExifReadException extends IOException {
  }

  // -- operations--
  //
  public ExifProperty(File file) throws IOException {
    // -- ファイルの読み込み --
    RandomAccessFile _infile = new RandomAccessFile(file, "r");
    // Declared outside the try so the buffer outlives the block whose finally closes the file.
    byte[] _tiffBuf;
    // The file is closed on every path, the thrown ones included.
    try {
      // -- exif付きjpegかどうか判定--
      int _size = isExistExifHeader(_infile);
      // A result of 0 means the APP1/Exif header was not found; 8 or less leaves nothing beyond
      // the 8-byte TIFF header, whose bytes 4 to 7 getThumbnail reads as the IFD0 offset.
      if (_size <= 8) {
        throw new ExifReadException();
      }

      // -- tiffデータ読み込み
      _tiffBuf = new byte[_size];
      // The file pointer sits at the TIFF header after isExistExifHeader, so buffer index 0 is the
      // origin that TIFF offsets count from; a short read near end of file is rejected.
      int _readed = _infile.read(_tiffBuf, 0, _size);
      if (_readed != _size) {
        throw new ExifReadException();
      }
    }
    finally {
      _infile.close();
    }

    // -- 読み込んだファイルの解析準備
    mTiffBuf = new TiffUtility(_tiffBuf);
  }

  public boolean getThumbnail(File outfile) {
    boolean _rc = false;
    try {
      // -- IFD-0の読み込みと読み飛ばし
      long _ifdOfs0 = mTiffBuf.read(4, 4);
      // Each IFD starts with a 2-byte entry count.
      long _ifd0Items = mTiffBuf.read(_ifdOfs0, 2);
      // Each entry is 12 bytes, so the cursor lands on the 4-byte next-IFD offset: IFD0 at 8 with
      // 10 entries puts it at 8 + 2 + 120 = 130.
      mTiffBuf.skipBytes((int) (_ifd0Items * IFD.SIZE_OF_IFD));

      // -- IFD-1へのオフセット値の読み込み--
      long _ifdOfs1 = mTiffBuf.read(4);
      long _ifd1Items = mTiffBuf.read(_ifdOfs1, 2);

      // -- IFD-1データの読み込み--
      long _thumbOfs = -1;
      long _thumbSize = -1;

      // Each IFD construction consumes exactly one 12-byte entry, so the loop steps through IFD1
      // in order; if a tag repeats, the later value wins.
      for (long _cnt = 0; _cnt < _ifd1Items; _cnt++) {
        IFD _ifd = new IFD(mTiffBuf);
        switch (_ifd.tag_w) {
        case IFDTAG_JPEGINTERCHANGEFORMAT:
          _thumbOfs = _ifd.val_l;
          break;

        case IFDTAG_JPEGINTERCHANGEFORMATLENGTH:
          _thumbSize = _ifd.val_l;
          break;

        default:
          break;
        }
      }

      // -- サムネイルの書き出し
      if (_thumbOfs > 0 && _thumbSize > 0
          && _thumbOfs + _thumbSize <= mTiffBuf.getBuf().length) {
        _rc = copyFile(outfile, mTiffBuf.getBuf(), (int) _thumbOfs, (int) _thumbSize);
      } else {
        _rc = false;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      e.printStackTrace();
    }
    return _rc;
  }

  /**
   * Writes length bytes of buffer from offset into out, replacing any existing file, and reports
   * success by whether out exists afterwards.
   */
  public boolean copyFile(File out, byte[] buffer, int offset, int length) {
    boolean ok = true;
    BufferedOutputStream bos = null;
    try {
      out.delete();

      // Use BufferedStream to speed up
      bos = new BufferedOutputStream(new FileOutputStream(out));
      bos.write(buffer, offset, length);
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
      ok = false;
    }
    catch (IOException e) {
      e.printStackTrace();
      ok = false;
    }
    finally {
      // bos is still null when the FileOutputStream constructor failed; the NullPointerException
      // catch covers that case.
      try {
        bos.flush();
        bos.close();
      }
      catch (IOException e) {
        // A failed flush leaves the file short, so it is not kept.
        ok = false;
      }
      catch (NullPointerException e) {
      }
    }
    if (!ok) {
      out.delete();
    }

    // A failed write has deleted out above, so this reports false in that case.
    return out.exists();
  }


  // 呼び出し後のファイルポインタはTIFFデータ先頭になっている
  // 戻り値はDetail領域先頭以降のファイルサイズ(つまり_thisDetailSize-8になる）
  private int isExistExifHeader(RandomAccessFile file) throws IOException {
    int result = 0;
    // readShort is big-endian, which matches the byte order of JPEG markers.
    short _hValue = file.readShort();

    // Only the first segment after SOI is checked, so a file whose APP1 is not the first segment
    // yields 0.
    if ((_hValue == IF_SOI) && (file.readShort() == IF_APP1)) {
      // -- size読み込み
      int _thisDetailSize = file.readUnsignedShort();

      // -- exif読み込み
      int _exifTag = file.readInt();
      // The APP1 length counts its own 2 bytes, the 4 identifier bytes and the 2 padding bytes,
      // hence the minus 8: a length of 1000 leaves 992 bytes of TIFF data.
      if (_exifTag == IFFTAG_EXIF) {
        file.readShort(); // 終端のダミーを読み飛ばし

        // -- データサイズを返す
        result = _thisDetailSize - 8;
      }
    }
    return result;
  }

  private class TiffUtility {
    public static final int SIZE_OF_SHORT = 2;
    public static final int SIZE_OF_LONG = 4;

    private final byte[] mBuf;
    private long mLoc = 0;
    private final boolean mBigEndian;

    public TiffUtility(byte[] buf) {
      mBuf = buf;
      // A first byte of 'M' selects big-endian order; any other value is read as little-endian.
      mBigEndian = (buf[0] == 'M');
    }

    private long readUnsignedByte() {
      // Advances the cursor one byte; a cursor past the end throws ArrayIndexOutOfBoundsException.
      return 0xff & (long) mBuf[(int) mLoc++];
    }

    public long read(long cnt) {
      long _value = 0;

      // -- 現在は32bit長が最大(4byte)
      long _cnt;
      // Counts above 4 are clamped, so the result always fits in 32 unsigned bits; a count of 0
      // returns 0 without moving the cursor.
      if (cnt > SIZE_OF_LONG) {
        _cnt = SIZE_OF_LONG;
      } else {
        _cnt = cnt;
      }

      // -- リードデータを特定
      if (mBigEndian) {
        // Bytes 01 02 give 0x0102 here, and 0x0201 in the little-endian branch, where each byte is
        // shifted by its position.
        for (int _loc = 0; _loc < _cnt; _loc++) {
          _value <<= 8;
          _value &= 0x00000000ffffffffL;
          _value += readUnsignedByte();
        }
      } else {
        long _thisValue;
        for (int _loc = 0; _loc < _cnt; _loc++) {
          _thisValue = readUnsignedByte();
          _thisValue <<= (_loc * 8);
          _value += 0x00000000ffffffffL & _thisValue;
          _value &= 0x00000000ffffffffL;
        }
      }
      return _value;
    }

    /**
     * Moves the cursor to an absolute offset before reading, so later reads without an offset
     * continue from there.
     */
    public long read(long ofs, long cnt) {
      seek(ofs);
      return read(cnt);
    }

    public void seek(long loc) {
      mLoc = loc;
    }

    /**
     * Nothing is bounds-checked here; an overrun surfaces on the next read.
     */
    public int skipBytes(int count) {
      mLoc += count;
      return count;
    }

    public byte[] getBuf() {
      return mBuf;
    }
  }

  /**
   * One directory entry: 2-byte tag, 2-byte type, 4-byte count, and a 4-byte field holding the
   * value or an offset to it.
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
      // -- TAGの読み込み--
      tag_w = (int) file.read(2);
      type_w = (int) file.read(2);
      count_l = file.read(4);

      // -- VALの読み込み--
      switch (type_w) {
      // Each case consumes exactly 4 value bytes, so the cursor ends at the next entry; a BYTE
      // entry keeps only its first byte.
      case IFDTYPE_BYTE:
        val_l = file.read(1);
        file.skipBytes(3);
        break;

      case IFDTYPE_ASCII:
        // Four or more characters do not fit in the field, so val_l is then the offset of the
        // string; fewer are read in place and the rest of the field skipped.
        if (count_l >= 4) {
          val_l = file.read(4);
        } else {
          val_l = file.read(count_l);
          file.skipBytes((int) (4 - count_l));
        }
        break;

      // A SHORT value sits in the first 2 bytes of the field.
      case IFDTYPE_SHORT:
        val_l = file.read(2);
        file.skipBytes(2);
        break;

      default:
        // LONG and all other types take the whole 4 bytes: the thumbnail offset and length come
        // through here as values, while RATIONAL and other types hold an offset.
        val_l = file.read(4);
        break;
      }
    }
  }

  // ----- static valuables ----------------------------------------
  private static final short IF_SOI = (short) 0xffd8;
  private static final short IF_APP1 = (short) 0xffe1;
  private static final int IFFTAG_EXIF = 0x45786966;
  private static final int IFDTAG_JPEGINTERCHANGEFORMAT = 0x0201;
  private static final int IFDTAG_JPEGINTERCHANGEFORMATLENGTH = 0x0202;
}
