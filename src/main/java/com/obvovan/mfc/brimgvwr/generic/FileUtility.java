/*
 * Static helpers for app storage, sharing no state. They report free external space, copy files by
 * channel or by stream, and close streams while ignoring errors. They also empty a folder's direct
 * entries, read and write text files, create a ".nomedia" marker, and guess a file's charset by
 * trial decoding. Most catch their own I/O errors and report through the return value; the channel
 * copy and detectCharset throw instead.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.Map;

public class FileUtility {
  public static long GetBaseFolderSpace() {
    long _space;
    //
    // -- 外部ストレージがマウントされているかどうかSDカードの空き容量を確認する
    //
    String _extState = Environment.getExternalStorageState();
    // Returns -1 when external storage is not mounted.
    if (!Environment.MEDIA_MOUNTED.equals(_extState)) {
      _space = -1;
    } else {
      StatFs _stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
      // The result is in KiB: 1000 available blocks of 4096 bytes give 1000 × 4 = 4000.
      _space = _stat.getAvailableBlocks() * (_stat.getBlockSize() / 1024);
    }

    return _space;
  }

  public static void copyFile(File out, File in) throws IOException {

    FileChannel in_channel = null;
    FileChannel out_channel = null;

    try {
      // FileOutputStream truncates out, so an existing file is overwritten.
      in_channel = new FileInputStream(in).getChannel();
      out_channel = new FileOutputStream(out).getChannel();

      in_channel.transferTo(0, in_channel.size(), out_channel);
    }
    catch (IOException except) {
      // Rethrown so the caller sees the error after the finally block has closed both channels.
      throw except;
    }
    finally {
      if (in_channel != null) {
        try {
          in_channel.close();
        }
        catch (IOException except) {
        }
      }

      if (out_channel != null) {
        try {
          out_channel.close();
        }
        catch (IOException except) {
        }
      }
    }
  }

  /**
   * Copies until end of stream and closes both streams; returns true only if the loop finished
   * and the output was flushed, and deletes out otherwise.
   */
  public static boolean copyFile(File out, BufferedInputStream in) {
    boolean ok = false;
    BufferedOutputStream bos = null;
    try {
      // Use BufferedStream to speed up
      bos = new BufferedOutputStream(new FileOutputStream(out));
      byte[] buffer = new byte[8192];
      int length = -1;
      // read returns -1 at end of stream, which ends the loop.
      while ((length = in.read(buffer)) >= 0) {
        bos.write(buffer, 0, length);
      }
      bos.flush();
      ok = true;
    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e) {
    }
    finally {
      safeClose(bos);
      safeClose(in);
    }

    if (!ok) {
      out.delete();
    }

    return ok;
  }

  /**
   * Flushes before closing; errors from either are ignored.
   */
  public static void safeClose(BufferedOutputStream stream) {
    if (stream != null) {
      try {
        stream.flush();
        stream.close();
      }
      catch (IOException e) {
      }
      catch (NullPointerException e) {
      }
    }
  }

  public static void safeClose(InputStream stream) {
    if (stream != null) {
      try {
        stream.close();
      }
      catch (IOException e) {
      }
      catch (NullPointerException e) {
      }
    }
  }

  /**
   * Deletes only the direct entries of aFile, not aFile itself; a subfolder that still has
   * contents is not removed. listFiles gives null when aFile is not a readable directory, and
   * nothing is done then.
   */
  public static void deleteDirectory(File aFile) {
    File[] _files = aFile.listFiles();
    if (_files != null) {
      for (File _obj : _files) {
        _obj.delete();
      }
    }
  }

  /**
   * Reads with the platform default charset and joins lines without separators, so "a\nb" becomes
   * "ab". A missing file yields an empty string, and a read error yields the lines read so far.
   */
  public static String loadTextString(File orgfile) {
    String _readString = new String();

    BufferedReader _bufferdReader = null;
    try {
      FileReader _fileReader = new FileReader(orgfile);
      _bufferdReader = new BufferedReader(_fileReader);

      String _lineStr;
      while ((_lineStr = _bufferdReader.readLine()) != null) {
        _readString += _lineStr;
      }
    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e) {
    }
    finally {
      try {
        // The reader is null when the file could not be opened; the NullPointerException catch
        // covers that.
        _bufferdReader.close();
      }
      catch (IOException e) {
      }
      catch (NullPointerException e) {
      }
    }

    return _readString;
  }

  /**
   * Writes string as UTF-8, replacing outfile, and returns true only once close has succeeded.
   */
  public static boolean saveTextString(File outfile, String string) {
    boolean saved = false;
    BufferedWriter _bw = null;
    try {
      _bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile),
          "UTF-8"));
      _bw.write(string);
      _bw.close();
      saved = true;
    }
    catch (UnsupportedEncodingException e) {
      // should not come here
    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e) {
      // A failed write leaves the writer open; closing it releases the file.
      try {
        if (_bw != null) {
          _bw.close();
        }
      }
      catch (IOException except) {
      }
    }
    return saved;
  }

  public static void createNoMediaFile(File basefolder) {
    // The marker file's path is basefolder followed by "/.nomedia".
    String _path = basefolder.toString() + "/.nomedia";
    // Creates the empty marker file ".nomedia" in basefolder.
    saveTextString(new File(_path), "");
  }

  /**
   * Guesses an encoding from up to the first 1024 bytes. It throws FileNotFoundException for a
   * null or empty file, and CharacterCodingException when no charset decodes the sample.
   */
  public static String detectCharset(File file) throws IOException {
    if (file == null) {
      throw new FileNotFoundException("file is null");
    }

    final long maxLength = 1024;
    final int _fileSize = (int) (file.length() <= maxLength ? file.length() : maxLength);
    if (_fileSize <= 0) {
      throw new FileNotFoundException("file size=0");
    }

    // -- 読み込み
    byte[] _buffer = new byte[_fileSize];
    BufferedInputStream _bis = new BufferedInputStream(new FileInputStream(file));
    try {
      // A short read leaves the rest of the buffer as zero bytes, and these are decoded too.
      _bis.read(_buffer);
    }
    finally {
      _bis.close();
    }

    // -- 先頭データを復号できる文字コードを探す
    Map<String, Charset> _csMap = Charset.availableCharsets();
    // availableCharsets is sorted by name, so the first charset in name order whose decoder
    // accepts every byte is returned.
    for (String _charSet : _csMap.keySet()) {
      try {
        final CharsetDecoder _cd = Charset.forName(_charSet).newDecoder();
        _cd.onUnmappableCharacter(CodingErrorAction.REPORT);
        _cd.decode(ByteBuffer.wrap(_buffer));
        return _charSet;
      }
      catch (IllegalStateException e) {
      }
      catch (MalformedInputException e) {
        // これじゃない
      }
      catch (UnmappableCharacterException e) {
        // これじゃない
      }
      catch (CharacterCodingException e) {
      }
    }

    throw new CharacterCodingException();
  }
}
