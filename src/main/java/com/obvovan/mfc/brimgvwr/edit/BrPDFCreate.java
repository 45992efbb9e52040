/*
 * Builds a PDF 1.3 file in which each page shows one JPEG image over the whole page, copying the
 * JPEG bytes unchanged into a DCTDecode image stream. A caller opens the output with BrImgPdfOpen,
 * adds one page per BrImgPdfFileWrite call, and finishes with BrImgPdfClose, which writes the page
 * tree, catalog, cross-reference table and trailer after all pages. Each page adds three numbered
 * objects (image, content stream, page) whose numbers derive from the running page count. The
 * start offset of each object is read from the output file's length and kept in a list for the
 * xref table. All state lives in static fields, so only one document can be in progress at a time,
 * whichever instance makes the calls.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class BrPDFCreate {
	/**
	 * Points per inch: a page dimension is image pixels divided by the resolution, then multiplied
	 * by this.
	 */
	private static final int PSDPI = 72;
	/**
	 * The only resolution BrImgPdfFileWrite passes on, so each pixel becomes 0.72 points.
	 */
	private static final int mn_RES_100 = 100;

	/**
	 * Digits printed after the decimal point of a page dimension; a single-digit fraction gets a
	 * leading '0'.
	 */
	private static final int MIN_CHAR_NUMBER = 2;
	/**
	 * Length of the CR LF that ends the content stream's last line, which is kept out of its
	 * /Length.
	 */
	private static final int CRLF_CHAR_NUMBER = 2;
	/**
	 * Object numbers of the first page's image, content stream and page object. Page i (from 0)
	 * uses these plus 3*i, so page 1 gets 6, 7 and 8. Objects 1 and 2 are the catalog and the page
	 * tree.
	 */
	private static final int IMAGE_OBJ_NUMBER = 3;
	private static final int ContStr_OBJ_NUMBER = 4;
	private static final int PAGE_OBJ_NUMBER = 5;
	/**
	 * Chunk size used to copy the JPEG file into the image stream.
	 */
	private static final int DATA_BUFF_SIZE = 128*1024;
	/**
	 * Capacity of the content-stream buffer; the stream for a 1000x1500 image is 46 bytes.
	 */
	private static final int CHAR_BUFF_SIZE = 1024;
	/**
	 * Page sizes are computed in hundredths of a point so that two decimals survive integer
	 * arithmetic.
	 */
	private static final int IMAGESIZE_MULPLE_100 = 100;
	private static final int PAGEOBJ_ALL = 3;
	/**
	 * Digits in the offset field of an xref entry.
	 */
	private static final int XREF_LINE_SIZE = 10;

	/**
	 * Output file. Its length() is read as the offset of each new object, which matches the bytes
	 * written because FileOutputStream passes each write straight to the file.
	 */
	static File mfPdfFileName;
	static int nObjCnt = 0;
	/**
	 * Byte offsets of the page tree, the catalog and the xref table, each recorded just before it
	 * is written during close.
	 */
	static long mlPageTreeOffset = 0;
	static long mlCtrgOffset = 0;
	static long mlReferOffset = 0;
	/**
	 * Per-page record: image geometry read before writing, then the file offsets at which the
	 * page's three objects begin.
	 */
	private class ObjFile_Info {

		private static final int BRIMG_JPEG = 0x0;
		long lImgPixelX		= 0;
		long lImgPixelY		= 0;
		/**
		 * Pixels per inch; BrImgPdfFileWrite always sets 100. Both page-size calculations divide
		 * by it.
		 */
		long lResoX			= 0;
		long lResoY			= 0;
		/**
		 * File length of the JPEG. It is written as the image stream's /Length and checked against
		 * the bytes actually copied.
		 */
		long lImgSize		= 0;
		/**
		 * JPEG component count that picks the colour space: 1 gray, 4 CMYK, anything else RGB.
		 */
		long lComponents	= 3;
		/**
		 * Despite the Size names, these three hold the file offsets where the image, content
		 * stream and page object start; they become the page's xref entries.
		 */
		long lObjSize 		= 0;
		long lContentObjSize 		= 0;
		long lPageObjectObjSize 		= 0;

		public ObjFile_Info() {
		}
	};
	/**
	 * Page records in page order; index i is page i, read back by WriteReferObject. Cleared on
	 * close.
	 */
	static List<ObjFile_Info> mcOFileInfo = new LinkedList<ObjFile_Info>();
	/**
	 * Pages completed so far. Object numbers, image names and /Count all derive from it, and it
	 * grows only after a page's three objects are written.
	 */
	static int nObjPageCnt=0;
	/**
	 * Open PDF output; non-null means a document is in progress.
	 */
	static FileOutputStream mPDFoutStream = null;
	/**
	 * JPEG being copied for the current page. It is opened in getImageInformation and closed at
	 * the end of BrImgPdfFileWrite.
	 */
	static FileInputStream mImginStream = null;

	/**
	 * Order of a page's three offsets in the xref loop, matching object numbers 3i+3, 3i+4 and
	 * 3i+5.
	 */
	private static final int POSITION_OBJSIZE = 0;
	private static final int POSITION_CONT_OBJSIZE = 1;
	private static final int POSITION_PAGE_OBJSIZE = 2;
	/**
	 * Fixed fragments of PDF syntax written verbatim; each line ends with CR LF.
	 */
	private static final byte[] mbyPdfHeader			=new byte[]{'%','P','D','F','-','1','.','3',0x0D,0x0A};
	/**
	 * Follows an object number written by WriteValueInStream and is shared by all three per-page
	 * objects.
	 */
	private static final byte[] mbyJpegPageTreeObj_obj	=new byte[]{' ','0',' ','o','b','j',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_bracket =new byte[]{'<','<',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_Type	=new byte[]{' ',' ','/','T','y','p','e',' ','/','X','O','b','j','e','c','t',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_SubType =new byte[]{' ',' ','/','S','u','b','t','y','p','e',' ','/','I','m','a','g','e',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_Filter =new byte[]{' ',' ','/','F','i','l','t','e','r',' ','/','D','C','T','D','e','c','o','d','e',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_Width=new byte[]{' ',' ','/','W','i','d','t','h',' '};
	private static final byte[] mbyJpegPageTreeObj_Height				=new byte[]{' ',' ','/','H','e','i','g','h','t',' '};
	private static final byte[] mbyJpegPageTreeObj_Length				=new byte[]{' ',' ','/','L','e','n','g','t','h',' '};
	private static final byte[] mbyJpegPageTreeObj_Bit 		=new byte[]{' ',' ','/','B','i','t','s','P','e','r','C','o','m','p','o','n','e','n','t',' ','8',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_Color =new byte[]{' ',' ','/','C','o','l','o','r','S','p','a','c','e',' ','/','D','e','v','i','c','e','R','G','B',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_ColorGray =new byte[]{' ',' ','/','C','o','l','o','r','S','p','a','c','e',' ','/','D','e','v','i','c','e','G','r','a','y',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_ColorCMYK =new byte[]{' ',' ','/','C','o','l','o','r','S','p','a','c','e',' ','/','D','e','v','i','c','e','C','M','Y','K',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_bracketend =new byte[]{'>','>',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_Stream =new byte[]{'s','t','r','e','a','m',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_CRLF =new byte[]{0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_endstream =new byte[]{'e','n','d','s','t','r','e','a','m',0x0D,0x0A};
	private static final byte[] mbyJpegPageTreeObj_endobj =new byte[]{'e','n','d','o','b','j',0x0D,0x0A};
	private static final byte[] mbyCntStreamObj_obj						=mbyJpegPageTreeObj_obj;
	/**
	 * Content-stream fragments; each line of the stream is indented by one tab.
	 */
	private static final byte[] mbyCntStreamObj_length 	=new byte[]{0x09,'<','<','/','L','e','n','g','t','h',' '};
	private static final byte[] mbyCntStreamObj_bracketend =new byte[]{'>','>',0x0D,0x0A};
	private static final byte[] mbyCntStreamObj_stream =new byte[]{0x09,'s','t','r','e','a','m',0x0D,0x0A};
	private static final byte[] mbyCntStreamObj_q =new byte[]{0x09,'q',0x0D,0x0A};
	private static final byte[] mbyCntStreamObj_t={0x09};
	private static final byte[] mbyCntStreamObj_00 =new byte[]{'0',' ','0'};
	private static final byte[] mbyCntStreamObj_cm =new byte[]{'c','m',0x0D,0x0A};
	private static final byte[] mbyCntStreamObj_tIm =new byte[]{0x09,'/','I','m'};
	private static final byte[] mbyCntStreamObj_Do =new byte[]{' ','D','o',0x0D,0x0A};
	private static final byte[] mbyCntStreamObj_Q =new byte[]{0x09, 'Q',0x0D,0x0A};
	private static final byte[] mbyCntStreamObj_endstream =new byte[]{0x09,'e','n','d','s','t','r','e','a','m',0x0D,0x0A};
	private static final byte[] mbyCntStreamObj_endobj =mbyJpegPageTreeObj_endobj;

	/**
	 * Byte counts of the fragments above, used as copy lengths when the content stream is built in
	 * a fixed buffer; each must match its array's length.
	 */
	private static final int mnCntStreamObj_00=3;
	private static final int mnCntStreamObj_cm=4;
	private static final int mnCntStreamObj_Do =5;
	private static final int mnCntStreamObj_q =4;
	private static final int mnCntStreamObj_Q =4;
	private static final int mnCntStreamObj_tIm =4;

	private static final int mnCntStreamObj_t=1;
	private static final byte[] mbyPageEndObj_obj						=mbyJpegPageTreeObj_obj;
	private static final byte[] mbyPageEndObj_bracket =new byte[]{0x09,'<','<',0x0D,0x0A};
	private static final byte[] mbyPageEndObj_bracketend =new byte[]{'>','>',0x0D,0x0A};
	private static final byte[] mbyPageEndObj_Type	 =new byte[]{0x09,'/','T','y','p','e',' ','/','P','a','g','e',0x0D,0x0A};
	/**
	 * /Parent names object 2, the page tree that is written during close.
	 */
	private static final byte[] mbyPageEndObj_Parent	 =new byte[]{0x09,'/','P','a','r','e','n','t',' ','2',' ','0',' ','R',0x0D,0x0A};
	private static final byte[] mbyPageEndObj_Resources =new byte[]{0x09,'/','R','e','s','o','u','r','c','e','s',0x0D,0x0A};
	private static final byte[] mbyPageEndObj_bracket2 =new byte[]{0x09,0x09,'<','<',0x0D,0x0A};
	/**
	 * Ends just after '/Im', so the image name's number and the object reference follow, giving
	 * '/Im1 3 0 R>>' for the first page.
	 */
	private static final byte[] mbyPageEndObj_XObject =new byte[]{0x09,0x09,'/','X','O','b','j','e','c','t',' ',	'<','<','/','I','m'};
	private static final byte[] mbyPageEndObj_R =new byte[]{' ','0',' ','R','>','>',0x0D,0x0A};
	private static final byte[] mbyPageEndObj_ProcSet =new byte[]{0x09,0x09,'/','P','r','o','c','S','e','t',' ','[','/','P','D','F',' ','/','I','m','a','g','e','C',']',0x0D,0x0A};
	private static final byte[] mbyPageEndObj_bracketend2 =new byte[]{0x09,0x09,'>','>',0x0D,0x0A};
	/**
	 * Opens '[0 0 '; the width and the height follow, each with two decimals.
	 */
	private static final byte[] mbyPageEndObj_MediaBox =new byte[]{0x09,'/','M','e','d','i','a','B','o','x',' ','[','0',' ','0',' '};
	private static final byte[] mbyPageEndObj_MediaBoxEnd =new byte[]{']',0x0D,0x0A};
	private static final byte[] mbyPageEndObj_Contents =new byte[]{0x09,'/','C','o','n','t','e','n','t','s',' ','['};
	private static final byte[] mbyPageEndObj_ContentsEnd =new byte[]{' ','0',' ','R',']',0x0D,0x0A};
	private static final byte[] mbyPageEndObj_t=new byte[]{0x09};

	private static final byte[] mbyPageEndObj_endobj =mbyJpegPageTreeObj_endobj;
	/**
	 * Start of object 2, the page tree; '/Kids[' is followed by one reference per page.
	 */
	private static final byte[] mbyPageTreeObj_obj = new byte[]{'2',' ','0',' ','o','b','j',0x0D,0x0A,
																	0x09,'<','<',0x0D,0x0A,
																	0x09,'/','T','y','p','e',' ','/','P','a','g','e','s',0x0D,0x0A,
																	0x09,'/','K','i','d','s','[',0x0D,0x0A};
	private static final byte[] mbyPageTreeObj_tab = new byte[]{0x09,0x09};
	private static final byte[] mbyPageTreeObj_R = new byte[]{' ','0',' ','R',0x0D,0x0A};
	private static final byte[] mbyPageTreeObj_Count= new byte[]{0x09,']',0x0D,0x0A,
																 0x09,'/','C','o','u','n','t',' '};

	private static final byte[] mbyPageTreeObj_endobj =new byte[]{0x0D,0x0A,0x09,'>','>',0x0D,0x0A,'e','n','d','o','b','j',0x0D,0x0A};
	/**
	 * Object 1, the catalog. It is fully fixed because it always points at page tree 2.
	 */
	private static final byte[] mbyCatalogObj = new byte[]{	'1',' ','0',' ','o','b','j',0x0D,0x0A,
																	' ',' ','<','<',0x0D,0x0A,
																	' ',' ',' ',' ','/','T','y','p','e',' ','/','C','a','t','a','l','o','g',0x0D,0x0A,
																	' ',' ',' ',' ','/','P','a','g','e','s',' ','2',' ','0',' ','R',0x0D,0x0A,
																	' ',' ','>','>',0x0D,0x0A,
																	'e','n','d','o','b','j',0x0D,0x0A};
	/**
	 * xref header with a single subsection that starts at object 0; the entry count follows.
	 */
	private static final byte[] mbyXrefObj_xref = new byte[]{'x','r','e','f',0x0D,0x0A,'0',' '};
	/**
	 * Entry for object 0, the head of the free list.
	 */
	private static final byte[] mbyXrefObj_0ref = new byte[]{0x0D,0x0A,'0','0','0','0','0','0','0','0','0','0',' ','6','5','5','3','5',' ','f',0x0D,0x0A};
	/**
	 * Tail of each in-use entry after its ten-digit offset; together they make each entry 20
	 * bytes, as the xref format requires.
	 */
	private static final byte[] mbyXrefObj_nref = new byte[]{' ','0','0','0','0','0',' ','n',0x0D,0x0A};
	private static final byte[] mbyTrailerObj_trailer = new byte[]{'t','r','a','i','l','e','r',0x0D,0x0A,'<','<',0x0D,0x0A,
																' ',' ',' ',' ','/','S','i','z','e',' '};
	private static final byte[] mbyTrailerObj_Root = new byte[]{ 0x0D,0x0A,' ',' ',' ',' ','/','R','o','o','t',' ','1',' ','0',' ','R',0x0D,0x0A,'>','>',0x0D,0x0A,
																's','t','a','r','t','x','r','e','f',0x0D,0x0A};
	private static final byte[] mbyTrailerObj_EOF = new byte[]{ 0x0D,0x0A,'%','%','E','O','F',0x0D,0x0A};
	/**
	 * 128 KiB copy buffer, allocated when the header is written and dropped on close; WriteImgData
	 * fails while it is null.
	 */
	private static byte[] mbyData = null;

/**
 * Starts a new document at fileName, replacing any existing contents because FileOutputStream
 * truncates the file. Returns false for a null or empty name, an I/O error, or a document that is
 * still open. The page counter is reset even when it fails.
 */
public boolean BrImgPdfOpen(final String	fileName){
		boolean bool	=	false;
		nObjPageCnt =0;
		mfPdfFileName = null;

	    if( fileName != null ){
	    	if( fileName.length() != 0){
			    mfPdfFileName = new File( fileName );

			    try{
		    		if( !mfPdfFileName.exists() ){
		    			mfPdfFileName.createNewFile();
		    		}
					bool = createPdfStream();
			    }catch ( FileNotFoundException e ){
			    }catch ( IOException e){
			    }
	    	}
	    }
	    return bool;
	}
	/**
	 * Opens the output only when none is open, so a second open without a close returns false.
	 */
	boolean createPdfStream() throws IOException{
		boolean bool = false;

	    if( mPDFoutStream == null ){

		    mPDFoutStream = new FileOutputStream( mfPdfFileName );
	    	bool =createStream();
	    }
	    return bool;
	}

	/**
	 * Writes the header. On failure the stream is closed and cleared so that a later open can
	 * start over; on success the copy buffer is allocated anew.
	 */
	boolean createStream() throws IOException{
		boolean		bool=		false;

		if( mPDFoutStream != null ){
			if(!WritePDFHeader()){
				mPDFoutStream.close();
				mPDFoutStream= null;
				bool = false;
			}else {
				nObjCnt =0;
				bool = true;
				if(mbyData!= null)		{mbyData=null;}

					mbyData = new byte[DATA_BUFF_SIZE];
			}
		}
		return	bool;
	}

	/**
	 * Writes '%PDF-1.3' and CR LF. Returns true when no stream is open, so the caller checks for a
	 * stream first.
	 */
	static boolean WritePDFHeader(){
   		boolean bRet = true;

   		if( mPDFoutStream != null ){

			try {
				mPDFoutStream.write(mbyPdfHeader);
			} catch (IOException e) {
	    		bRet = false;
			}

	    }
   		return (bRet);

	};
/**
 * Adds one page for the JPEG at szImgFileName. Names not ending in jpg, JPG, JPQ or jpq return
 * false before anything is written. Geometry and component count are read first, then writeObject
 * emits the page's objects while copying the file, and the input is closed afterwards. The result
 * is true only when the objects were written, the page was recorded and the input closed cleanly.
 */
public boolean BrImgPdfFileWrite(String	szImgFileName,	int	nRes){
		int   brimgJpeg = 0x0;
	   	boolean bRet = false, bBRet=true;
	   	ObjFile_Info cPageInfo = new ObjFile_Info();
	   	File fImgFile;

	   	fImgFile = new File( szImgFileName );

	   	BitmapFactory.Options opts = new BitmapFactory.Options();

    	opts.inJustDecodeBounds = true;


		if(szImgFileName.endsWith("jpg") || szImgFileName.endsWith("JPG") || szImgFileName.endsWith("JPQ") || szImgFileName.endsWith("jpq") )
		{
			brimgJpeg = ObjFile_Info.BRIMG_JPEG;
		}
		else
		{
    		return bRet;
		}

	    // The resolution is always treated as 100, whatever nRes says
	    if( mPDFoutStream != null ){
	    	cPageInfo = getImageInformation( szImgFileName,fImgFile,mn_RES_100);
	    }
	    // An image that cannot be opened adds no page: its sizes would stay 0.
	    if( mImginStream == null ){
	    	return bRet;
	    }

	   	bRet = writeObject(cPageInfo);



		// Clearing the stream lets getImageInformation open the next image, since it opens one
		// only while this is null.
		if(mImginStream != null)
		{
			try {
				mImginStream.close();
			} catch (IOException e) {
		    	bBRet = false;
			}
			mImginStream = null;
		}

	   	if(bRet == true)
	   	{
	   		bRet=bBRet;
	   	}

		return (bRet);
	}
	/**
	 * Returns false at the first object that fails; the later objects of that page are not
	 * attempted, but bytes already written stay in the file.
	 */
	boolean writeObject(ObjFile_Info cPageInfo){
		boolean bRet = false;

		// Each of the three objects records its own offset just before it is written. All three
		// take their numbers from GetAllPage(), so this page may only be counted after they are
		// written, and a page whose objects failed is not counted.
		if( ! WriteImgObject(cPageInfo,ObjFile_Info.BRIMG_JPEG) ){
		} else if( ! WriteContStrObject(cPageInfo,ObjFile_Info.BRIMG_JPEG) ){
		} else if( ! WritePageObject(cPageInfo) ){
		} else if( GetNewPageInfo(cPageInfo) != null ){
		bRet = true;
	    }
		return (bRet);
	}

	/**
	 * Opens the JPEG for the later copy and, through inJustDecodeBounds, gets only its width and
	 * height from BitmapFactory without decoding pixels. When the file cannot be opened, or a
	 * stream is already open, the returned record keeps its zero sizes.
	 */
	ObjFile_Info getImageInformation( String szImgFileName,File fImgFile,int nRes){
	    ObjFile_Info cPageInfo = new ObjFile_Info();
    	BitmapFactory.Options optns = new BitmapFactory.Options();

	    optns.inJustDecodeBounds = true;

		if(mImginStream == null){

		try {
			mImginStream = new FileInputStream( szImgFileName );
		} catch (FileNotFoundException e) {

		}
		if(mImginStream!= null){
			 BitmapFactory.decodeFile(szImgFileName, optns );

			cPageInfo.lImgPixelY = optns.outHeight;
			cPageInfo.lImgPixelX = optns.outWidth;
			cPageInfo.lResoX = nRes;
			cPageInfo.lResoY = nRes;
			// The file's length, not a decoded size, because the JPEG bytes are embedded as they
			// are.
			cPageInfo.lImgSize = fImgFile.length();
			cPageInfo.lComponents = getJpegComponents( szImgFileName );
		}
		}
		return (cPageInfo);
	}

	/**
	 * Returns the component count of the JPEG's frame header: 1 for gray, 3 for colour, 4 for
	 * CMYK. A file whose frame header cannot be found counts as colour.
	 */
	static int getJpegComponents( String szImgFileName ){
		int nComponents = 3;
		DataInputStream inStream = null;
		try {
			inStream = new DataInputStream( new FileInputStream( szImgFileName ) );
			// Anything that does not start with the SOI marker keeps the default of 3.
			if( inStream.readUnsignedShort() == 0xFFD8 ){
				// Walks marker segments; each length field counts itself but not the marker, hence
				// the skip of nLength - 2. Reaching the end throws EOFException, which is caught
				// below and leaves 3. E.g. 'FF C0 00 11 08 01 E0 02 80 03' yields 3.
				while( true ){
					int nMarker = inStream.readUnsignedShort();
					int nLength = inStream.readUnsignedShort();
					// SOF0 to SOF15 (not DHT C4, JPG C8 or DAC CC): precision, height and width
					// come before the component count.
					if( nMarker >= 0xFFC0 && nMarker <= 0xFFCF && nMarker != 0xFFC4 && nMarker != 0xFFC8 && nMarker != 0xFFCC ){
						inStream.skipBytes( 5 );
						nComponents = inStream.readUnsignedByte();
						break;
					}
					inStream.skipBytes( nLength - 2 );
				}
			}
		} catch (IOException e) {
		} finally {
			if( inStream != null ){
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
		return nComponents;
	}
/**
 * Finishes the document. The order is fixed: WriteReferObject needs the offsets saved by the page
 * tree and catalog writes, and the trailer needs the xref offset. The output is closed and all
 * per-document state reset whether or not the writes succeeded. Returns false when no document was
 * open.
 */
public boolean BrImgPdfClose(){
		boolean bool = true;

		if( mPDFoutStream == null ){
			bool =false;
		} else if( ! WritePageTreeObject() ){
			bool =false;
		} else if( ! WriteCatalogObject() ){
			bool =false;
		} else if( ! WriteReferObject() ){
			bool =false;
		} else if( ! WriteTrailerObject() ){
			bool =false;
		} else {
		}

		if( mPDFoutStream != null ){
			try {
				mPDFoutStream.close();
			} catch (IOException e) {
	    		bool = false;
			}

    		mPDFoutStream= null;
    		nObjPageCnt =0;

		}
		if( mfPdfFileName != null ){
			mfPdfFileName = null;
		}


		freeBrPDFCreate();
		return bool;
	}


	/**
	 * Drops the page records and the copy buffer; the caller resets the page count.
	 */
	void freeBrPDFCreate(){

			if(mcOFileInfo !=null && mcOFileInfo.size()>0){
					mcOFileInfo.clear();
			}

			if(mbyData != null){
					mbyData = null;
			}
	}
	/**
	 * Records the image object's start offset for the xref, then writes the object.
	 */
	static boolean WriteImgObject(ObjFile_Info cPageInfo,final int brimgJpeg){

		cPageInfo.lObjSize		= mfPdfFileName.length();

    	return WriteJpegObject(cPageInfo,brimgJpeg);
	}

	/**
	 * Writes the image XObject: a dictionary with width, height, byte length, 8 bits per component
	 * and a colour space from the component count, then the raw JPEG as its stream. A 640x480 RGB
	 * file of 50000 bytes as the first page gives '3 0 obj', '/Width 640', '/Height 480', '/Length
	 * 50000'. If WriteImgData fails, the closing keywords are still written but the result is
	 * false.
	 */
	static boolean WriteJpegObject(ObjFile_Info cPageInfo,final int brimgJpeg){
		boolean bRet=true;
		long lImgFileSize =0;
		long lObjectNum=0;

		lImgFileSize = cPageInfo.lImgSize;
		// Uses the count before this page is added, so the first page's image is object 3.
		lObjectNum =GetAllPage()*PAGEOBJ_ALL+IMAGE_OBJ_NUMBER;

         try{

			 WriteValueInStream(mPDFoutStream,(int)lObjectNum);
			 mPDFoutStream.write(mbyJpegPageTreeObj_obj);

			 mPDFoutStream.write(mbyJpegPageTreeObj_bracket);

			 mPDFoutStream.write(mbyJpegPageTreeObj_Type);

			 mPDFoutStream.write(mbyJpegPageTreeObj_SubType);

	    	mPDFoutStream.write(mbyJpegPageTreeObj_Filter);

	    	mPDFoutStream.write(mbyJpegPageTreeObj_Width);

			 WriteValueInStream(mPDFoutStream,(int)cPageInfo.lImgPixelX);

			 mPDFoutStream.write(mbyJpegPageTreeObj_CRLF);

			 mPDFoutStream.write(mbyJpegPageTreeObj_Height);

			 WriteValueInStream(mPDFoutStream, (int)cPageInfo.lImgPixelY);

			 mPDFoutStream.write(mbyJpegPageTreeObj_CRLF);


			 mPDFoutStream.write(mbyJpegPageTreeObj_Length);
	    	// WriteImgData fails unless exactly this many bytes are copied into the stream.
	    	WriteValueInStream(mPDFoutStream, (int)cPageInfo.lImgSize);
	    	mPDFoutStream.write(mbyJpegPageTreeObj_CRLF);


	    	mPDFoutStream.write(mbyJpegPageTreeObj_Bit);

	    	if( cPageInfo.lComponents == 1 ){
	    		mPDFoutStream.write(mbyJpegPageTreeObj_ColorGray);
	    	} else if( cPageInfo.lComponents == 4 ){
	    		mPDFoutStream.write(mbyJpegPageTreeObj_ColorCMYK);
	    	} else {
	    		mPDFoutStream.write(mbyJpegPageTreeObj_Color);
	    	}

	    	mPDFoutStream.write(mbyJpegPageTreeObj_bracketend);

	    	mPDFoutStream.write(mbyJpegPageTreeObj_Stream);

	    	  	bRet = WriteImgData(lImgFileSize,true,brimgJpeg);


	    	// The CR LF before 'endstream' lies outside the /Length bytes.
	    	mPDFoutStream.write(mbyJpegPageTreeObj_CRLF);

	    	mPDFoutStream.write(mbyJpegPageTreeObj_endstream);
	    	mPDFoutStream.write(mbyJpegPageTreeObj_endobj);


	     }catch(IOException ioEx){
	    	bRet = false;
	     }
		return (bRet);
	}

	/**
	 * Writes nValue in decimal ASCII, one byte per character, and returns how many bytes it wrote;
	 * 1234 writes four bytes.
	 */
	static int WriteValueInStream(FileOutputStream PDFoutStream, int nValue) throws IOException{
		String szBuf ="";
		int bufLen,nCnt;

		szBuf = String.valueOf(nValue);

	    for(nCnt = 0; nCnt < szBuf.length(); nCnt++){
	    	PDFoutStream.write((byte)(szBuf.charAt(nCnt)));
	    }
	    bufLen = szBuf.length();

		return (bufLen);
	}

	/**
	 * Copies the rest of mImginStream to the output in 128 KiB chunks and succeeds only if the
	 * total equals lImgDataSize. A 300000-byte file is read as 131072, 131072 and 37856 bytes.
	 * Returns false when the buffer or the input is missing; read and write errors propagate as
	 * IOException.
	 */
	static boolean WriteImgData(long    lImgDataSize, boolean bIsFillOrderMsb,final int brimgJpeg) throws IOException{
		boolean		bRet=			true;
		long			lTotalWritten=	0;
		long		lDataSize;

		if(mbyData != null && bRet	&& mImginStream != null)
		{

			while( (lDataSize=mImginStream.read(mbyData)) > 0){

				if( lDataSize < DATA_BUFF_SIZE){

					// A short read is copied into an array of exactly its size so that stale
					// buffer bytes are not written.
					byte []  byBuff= new byte[(int)lDataSize];
					if(byBuff!= null){
						System.arraycopy(mbyData,0,byBuff,0,(int)lDataSize);
						mPDFoutStream.write(byBuff);
					}
				} else {
					mPDFoutStream.write(mbyData);
				}

				lTotalWritten += lDataSize;

			}
		  // The whole image file must have been copied
		  if(bRet ){
			  if( !(lTotalWritten == lImgDataSize) ){
				  bRet = false;
			  }else {
				  bRet = true;
				  }
		  }
		}else {
			bRet = false;
		}

 		return bRet;
	}

/**
 * Builds the page's content stream in a 1 KiB buffer: save state, scale the unit image square to
 * the page size, draw /Im{n}, restore state. 1000x1500 pixels at 100 dpi give 1000*100/100*72 =
 * 72000 hundredths, so the stream reads '720.00 0 0 1080.00 0 0 cm'.
 */
static boolean WriteContStrObject(ObjFile_Info cPageInfo,final int brimgJpeg){
    byte []		cszBuffer =	new byte[CHAR_BUFF_SIZE];
    int nWidth,nHeight,bufLen=0,nCnt;
    long lObjectNum=0;
    byte[] byWriteBuff;
    String szBuf;

	 // Offset recorded before anything is written; it becomes this object's xref entry.
	 cPageInfo.lContentObjSize = mfPdfFileName.length();

	 lObjectNum =GetAllPage()*PAGEOBJ_ALL+ContStr_OBJ_NUMBER;



	 // Page size in points, multiplied by 100 to keep two decimal places
	 nWidth = (int)(cPageInfo.lImgPixelX*IMAGESIZE_MULPLE_100/cPageInfo.lResoX*PSDPI);
	 // The division comes before the multiplication by 72, so truncation acts on
	 // pixels*100/resolution: 1001 px at 300 dpi gives 333*72 = 23976, or 239.76.
	 nHeight=(int)(cPageInfo.lImgPixelY*IMAGESIZE_MULPLE_100/cPageInfo.lResoY*PSDPI);

	 // Content stream: "q", "w 0 0 h 0 0 cm", "/ImN Do", "Q"
	 for(nCnt=0;nCnt<mnCntStreamObj_q;nCnt++){
		 cszBuffer[bufLen+nCnt] =mbyCntStreamObj_q[nCnt];
	 }
	 bufLen =bufLen+nCnt;
	 for(nCnt=0;nCnt<mnCntStreamObj_t;nCnt++){
		 cszBuffer[bufLen+nCnt] =mbyCntStreamObj_t[nCnt];
	 }
	 bufLen =bufLen+nCnt;

	 // Integer part, '.', then two fraction digits; a fraction below 10 gets a leading '0', so
	 // 61205 prints as 612.05.
	 szBuf = String.valueOf((nWidth/IMAGESIZE_MULPLE_100));
	 for(nCnt=0;nCnt<szBuf.length();nCnt++){
		 cszBuffer[bufLen+nCnt] = (byte)(szBuf.charAt(nCnt));
	 }
	 bufLen =bufLen+nCnt;
	 cszBuffer[bufLen]= '.';
	 bufLen++;
	 szBuf = String.valueOf((nWidth%IMAGESIZE_MULPLE_100));
	 if(szBuf.length()>=MIN_CHAR_NUMBER){
		 for(nCnt=0;nCnt<szBuf.length();nCnt++){
			 cszBuffer[bufLen+nCnt] =(byte)(szBuf.charAt(nCnt));
		 }
		 bufLen =bufLen+nCnt;
	 }else {
		 cszBuffer[bufLen]= '0';
		 bufLen++;
		 for(nCnt=0;nCnt<szBuf.length();nCnt++){
			 cszBuffer[bufLen+nCnt] =(byte)(szBuf.charAt(nCnt));
		 }
		 bufLen =bufLen+nCnt;
	 }
	 cszBuffer[bufLen]= ' ';
	 bufLen++;

	 // The matrix '[w 0 0 h 0 0]' maps the image's unit square onto the whole page from the
	 // origin.
	 for(nCnt=0;nCnt<mnCntStreamObj_00;nCnt++){
		 cszBuffer[bufLen+nCnt] =mbyCntStreamObj_00[nCnt];
	 }
	 bufLen =bufLen+nCnt;

	 cszBuffer[bufLen]= ' ';
	 bufLen++;

	 szBuf = String.valueOf((nHeight/IMAGESIZE_MULPLE_100));
	 for(nCnt=0;nCnt<szBuf.length();nCnt++){
		 cszBuffer[bufLen+nCnt] = (byte)(szBuf.charAt(nCnt));
	 }
	 bufLen =bufLen+nCnt;

	 cszBuffer[bufLen]= '.';
	 bufLen++;

	 szBuf = String.valueOf((nHeight%IMAGESIZE_MULPLE_100));
	 if(szBuf.length()>=MIN_CHAR_NUMBER){
		 for(nCnt=0;nCnt<szBuf.length();nCnt++){
			 cszBuffer[bufLen+nCnt] =(byte)(szBuf.charAt(nCnt));
		 }
		 bufLen =bufLen+nCnt;
	 }else {
		 cszBuffer[bufLen]= '0';
		 bufLen++;
		 for(nCnt=0;nCnt<szBuf.length();nCnt++){
			 cszBuffer[bufLen+nCnt] =(byte)(szBuf.charAt(nCnt));
		 }
		 bufLen =bufLen+nCnt;
	 }
	 cszBuffer[bufLen]= ' ';
	 bufLen++;


	 for(nCnt=0;nCnt<mnCntStreamObj_00;nCnt++){
		 cszBuffer[bufLen+nCnt] =mbyCntStreamObj_00[nCnt];
	 }
	 bufLen =bufLen+nCnt;

	 cszBuffer[bufLen]= ' ';
	 bufLen++;

	 for(nCnt=0;nCnt<mnCntStreamObj_cm;nCnt++){
		 cszBuffer[bufLen+nCnt] =mbyCntStreamObj_cm[nCnt];
	 }
	 bufLen =bufLen+nCnt;
	 for(nCnt=0;nCnt<mnCntStreamObj_tIm;nCnt++){
		 cszBuffer[bufLen+nCnt] =mbyCntStreamObj_tIm[nCnt];
	 }
	 bufLen =bufLen+nCnt;


	 // The image name's number is the page number counted from 1, matching the name the page
	 // object declares in its resources.
	 szBuf = String.valueOf(GetAllPage()+1);
	 for(nCnt=0;nCnt<szBuf.length();nCnt++){
		 cszBuffer[bufLen+nCnt] = (byte)(szBuf.charAt(nCnt));
	 }
	 bufLen =bufLen+nCnt;


	 for(nCnt=0;nCnt<mnCntStreamObj_Do;nCnt++){
		 cszBuffer[bufLen+nCnt] =mbyCntStreamObj_Do[nCnt];
	 }
	 bufLen =bufLen+nCnt;

	 for(nCnt=0;nCnt<mnCntStreamObj_Q;nCnt++){
		 cszBuffer[bufLen+nCnt] =mbyCntStreamObj_Q[nCnt];
	 }
	 // The stream length excludes the trailing CRLF
	 bufLen =bufLen+nCnt-CRLF_CHAR_NUMBER;

	 // The array still carries the final CR LF, so it is written after the counted bytes. For the
	 // 1000x1500 example the array holds 46 bytes and /Length is 44.
	 byWriteBuff = new byte[bufLen+CRLF_CHAR_NUMBER];

	 System.arraycopy(cszBuffer,0,byWriteBuff,0,bufLen+CRLF_CHAR_NUMBER);
	 return(writeContStrObject(lObjectNum,bufLen,byWriteBuff));

   }
/**
 * Wraps the prepared bytes: number, '<</Length n>>', 'stream', the content, 'endstream', 'endobj'.
 * A single 0 byte follows 'endobj'; the next object's offset comes from the file length, so it
 * counts that byte.
 */
static boolean writeContStrObject(long lObjectNum,int bufLen,byte[] byWriteBuff){
	boolean bRet=true;

	try{
		 WriteValueInStream(mPDFoutStream,(int)lObjectNum);
	     mPDFoutStream.write(mbyCntStreamObj_obj);

	     mPDFoutStream.write(mbyCntStreamObj_length);
	     WriteValueInStream(mPDFoutStream,bufLen);
	     mPDFoutStream.write(mbyCntStreamObj_bracketend);

	     mPDFoutStream.write(mbyCntStreamObj_stream);

	  	 mPDFoutStream.write(byWriteBuff);

	  	 mPDFoutStream.write(mbyCntStreamObj_endstream);

	     mPDFoutStream.write(mbyCntStreamObj_endobj);

	     mPDFoutStream.write(0);

	}catch(IOException ioEx){
		bRet=false;
	}
   return(bRet);
}
/**
 * Writes the page object in two parts: writePDFObjStream emits everything up to the '.' after the
 * MediaBox width, then this method adds the width's two decimals, the height, the /Contents
 * reference and the closing keywords. The MediaBox uses the same hundredths values as the content
 * stream's cm, so the image fills the page exactly.
 */
static boolean WritePageObject(ObjFile_Info cPageInfo){
	long				lObjectNum=	0;
	boolean bRet = true;
	int nCnt;
	String szBuf;
	// Two-byte buffer for the fraction digits, reused for width and height; both branches fill
	// both bytes.
	byte[] byBuff = new byte[MIN_CHAR_NUMBER];
    int nWidth,nHeight;


	 cPageInfo.lPageObjectObjSize = mfPdfFileName.length();

	 nWidth = (int)(cPageInfo.lImgPixelX*IMAGESIZE_MULPLE_100/cPageInfo.lResoX*PSDPI);
	 nHeight=(int)(cPageInfo.lImgPixelY*IMAGESIZE_MULPLE_100/cPageInfo.lResoY*PSDPI);


	 try{
		 writePDFObjStream(nWidth);

		 szBuf = String.valueOf((nWidth%IMAGESIZE_MULPLE_100));
		 if(szBuf.length()>=MIN_CHAR_NUMBER){
			for(nCnt=0;nCnt<szBuf.length()&&nCnt<MIN_CHAR_NUMBER;nCnt++){
				byBuff[nCnt] = (byte)(szBuf.charAt(nCnt));
			}
		 }else {
			 byBuff[0]= '0';
			 byBuff[1] =(byte)(szBuf.charAt(0));

		 }
		mPDFoutStream.write(byBuff);

		mPDFoutStream.write(' ');

		WriteValueInStream(mPDFoutStream,(nHeight/IMAGESIZE_MULPLE_100));

		mPDFoutStream.write('.');

		szBuf = String.valueOf((nHeight%IMAGESIZE_MULPLE_100));
		if(szBuf.length()>=MIN_CHAR_NUMBER){
			for(nCnt=0;nCnt<szBuf.length()&&nCnt<MIN_CHAR_NUMBER;nCnt++){
				byBuff[nCnt] = (byte)(szBuf.charAt(nCnt));
			}
		}else {
			 byBuff[0]= '0';
			 byBuff[1] =(byte)(szBuf.charAt(0));

		}
		mPDFoutStream.write(byBuff);


		mPDFoutStream.write(mbyPageEndObj_MediaBoxEnd);

		mPDFoutStream.write(mbyPageEndObj_Contents);

		// /Contents names this page's content stream, object 4 for the first page.
		lObjectNum =GetAllPage()*PAGEOBJ_ALL+ContStr_OBJ_NUMBER;


	    WriteValueInStream(mPDFoutStream,(int)(lObjectNum));
	 	mPDFoutStream.write(mbyPageEndObj_ContentsEnd);

	 	mPDFoutStream.write(mbyPageEndObj_t);
	    mPDFoutStream.write(mbyPageEndObj_bracketend);
	   	mPDFoutStream.write(mbyPageEndObj_endobj);

	 	}catch (IOException ioEx) {
	 		bRet=false;
	     }

	return (bRet);
}

/**
 * Writes the start of page object 3*pages+5: /Parent 2, resources that name the image /Im{pages+1}
 * as object 3*pages+3, and the MediaBox up to the width's integer part and '.'. WritePageObject
 * must follow at once to finish the number. Both read the same page count, which does not change
 * in between.
 */
static void writePDFObjStream(int nWidth) throws IOException{
		long				lObjectNum=	0;
	lObjectNum =GetAllPage()*PAGEOBJ_ALL+PAGE_OBJ_NUMBER;

	 WriteValueInStream(mPDFoutStream,(int)lObjectNum);
	     mPDFoutStream.write(mbyPageEndObj_obj);

	     mPDFoutStream.write(mbyPageEndObj_bracket);

	     mPDFoutStream.write(mbyPageEndObj_Type);

	     mPDFoutStream.write(mbyPageEndObj_Parent);

	     mPDFoutStream.write(mbyPageEndObj_Resources);

	     mPDFoutStream.write(mbyPageEndObj_bracket2);

	     mPDFoutStream.write(mbyPageEndObj_XObject);


	     WriteValueInStream(mPDFoutStream,GetAllPage()+1);
	     mPDFoutStream.write(' ');


	     WriteValueInStream(mPDFoutStream,GetAllPage()*PAGEOBJ_ALL+IMAGE_OBJ_NUMBER);


	     mPDFoutStream.write(mbyPageEndObj_R);

	     mPDFoutStream.write(mbyPageEndObj_ProcSet);

     mPDFoutStream.write(mbyPageEndObj_bracketend2);

     mPDFoutStream.write(mbyPageEndObj_MediaBox);

     WriteValueInStream(mPDFoutStream,(nWidth/IMAGESIZE_MULPLE_100));

     mPDFoutStream.write('.');



}
	/**
	 * Writes object 2, listing each page object as a kid in page order, with /Count set to the
	 * page count: two pages give '5 0 R', '8 0 R' and /Count 2. With no pages, Kids is empty and
	 * Count is 0. Its offset is saved for the xref.
	 */
	static boolean WritePageTreeObject(){
		boolean bRet=true;
		int nCnt;

		try{

		       mlPageTreeOffset = 	mfPdfFileName.length();
		       mPDFoutStream.write(mbyPageTreeObj_obj);


		       for( nCnt = 0; nCnt < GetAllPage(); nCnt++){

		    	   mPDFoutStream.write(mbyPageTreeObj_tab);

		    	   WriteValueInStream(mPDFoutStream,(nCnt*PAGEOBJ_ALL+PAGE_OBJ_NUMBER));

		    	   mPDFoutStream.write( mbyPageTreeObj_R );

		       }
		       mPDFoutStream.write(mbyPageTreeObj_Count);

		       WriteValueInStream(mPDFoutStream,GetAllPage());

		       mPDFoutStream.write(mbyPageTreeObj_endobj);

		       }catch(IOException ioEx){
		    	      bRet=false;
		       }

		return (bRet);
	}
	/**
	 * Records the catalog's offset for the xref, then writes the fixed object 1.
	 */
	static boolean WriteCatalogObject(){
		boolean bRet=true;
		mlCtrgOffset = 	mfPdfFileName.length();

		try{
			mPDFoutStream.write(mbyCatalogObj);

	     }catch(IOException ioEx){
	    	bRet=false;
	     }
		return (bRet);
	}
	/**
	 * Writes the xref table in object-number order: free entry 0, catalog 1, page tree 2, then
	 * each page's image, content and page offsets, which are objects 3i+3 to 3i+5. The declared
	 * count is 3*pages+3, e.g. 9 for two pages, matching the entries that follow. The table's own
	 * offset is saved first for startxref.
	 */
	static boolean WriteReferObject(){
		String szBuff = null;
		int nCnt,nCnt2,nCnt3;
		boolean bRet=true;
		byte[]	byBuff = new byte[XREF_LINE_SIZE];
		mlReferOffset= mfPdfFileName.length();

		ObjFile_Info pPageInfo;

		nCnt = GetAllPage()*PAGEOBJ_ALL;
		try{
		long lObjectNum=	nCnt+IMAGE_OBJ_NUMBER;

		mPDFoutStream.write(mbyXrefObj_xref);

		WriteValueInStream(mPDFoutStream,(int)lObjectNum);
		mPDFoutStream.write(mbyXrefObj_0ref);

		writeCtrgOffset();

		mPDFoutStream.write(mbyXrefObj_nref);

		writePageTreeOffset();

		mPDFoutStream.write(mbyXrefObj_nref);


		bRet=true;

		// One xref entry each for the image, content and page object of every page
		for( nCnt = 0; nCnt < GetAllPage(); nCnt++){
			pPageInfo = GetPageInfo(nCnt);

			for( nCnt2= 0; nCnt2<PAGEOBJ_ALL; nCnt2++){
				if(nCnt2== POSITION_OBJSIZE){
					szBuff = String.valueOf(pPageInfo.lObjSize);
				} else if(nCnt2 == POSITION_CONT_OBJSIZE){
					szBuff = String.valueOf(pPageInfo.lContentObjSize);
				} else if(nCnt2 == POSITION_PAGE_OBJSIZE){
					szBuff = String.valueOf(pPageInfo.lPageObjectObjSize);
				}

				// E.g. offset 1234: positions 0 to 5 get '0' and positions 6 to 9 take characters
				// 0 to 3, giving '0000001234'.
				if(szBuff.length()< XREF_LINE_SIZE){
					for( nCnt3 = 0; nCnt3<XREF_LINE_SIZE; nCnt3++){
						if(nCnt3 >= (XREF_LINE_SIZE-szBuff.length())){
							byBuff[nCnt3] = (byte)(szBuff.charAt((nCnt3-XREF_LINE_SIZE+szBuff.length())));
						} else {
							byBuff[nCnt3] = (byte) (String.valueOf(0).charAt(0));
						}
					}
				 }
				mPDFoutStream.write(byBuff);

				mPDFoutStream.write(mbyXrefObj_nref);
			}
		}

		}catch (IOException ioEx){
		   bRet=false;
		}




		return (bRet);
	}

	/**
	 * Writes the catalog's offset as the ten-digit field of xref entry 1.
	 */
	static void writeCtrgOffset()throws IOException{
		String szBuff = String.valueOf(mlCtrgOffset);
		int nCnt;
		byte[]	byBuff = new byte[XREF_LINE_SIZE];

		// Zero-padded to ten digits
		if(szBuff.length()< XREF_LINE_SIZE){
			for( nCnt= 0; nCnt<XREF_LINE_SIZE; nCnt++){
				if(nCnt >= (XREF_LINE_SIZE-szBuff.length())){
					byBuff[nCnt] = (byte)(szBuff.charAt((nCnt-XREF_LINE_SIZE+szBuff.length())));
				} else {
					byBuff[nCnt] = (byte) (String.valueOf(0).charAt(0));
				}
			}
		}
		mPDFoutStream.write(byBuff);
	}
	/**
	 * Writes the ten-digit field of xref entry 2, from the offset saved when the page tree was
	 * written.
	 */
	static void writePageTreeOffset()throws IOException{
		String szBuff = String.valueOf(mlPageTreeOffset);
		int nCnt;
		byte[]	byBuff = new byte[XREF_LINE_SIZE];

		if(szBuff.length()< XREF_LINE_SIZE){
			for( nCnt= 0; nCnt<XREF_LINE_SIZE; nCnt++){
				if(nCnt >= (XREF_LINE_SIZE-szBuff.length())){
					byBuff[nCnt] = (byte)(szBuff.charAt((nCnt-XREF_LINE_SIZE+szBuff.length())));
				} else {
					byBuff[nCnt] = (byte) (String.valueOf(0).charAt(0));
				}
			}
		}
		mPDFoutStream.write(byBuff);
	}
	/**
	 * Writes the trailer: /Size equal to the xref entry count, /Root pointing at catalog 1, then
	 * 'startxref', the xref offset saved by WriteReferObject, and '%%EOF'. For two pages /Size is
	 * 9.
	 */
	static boolean WriteTrailerObject(){
		boolean bRet=true;

		try{
		       mPDFoutStream.write(mbyTrailerObj_trailer);

		       WriteValueInStream(mPDFoutStream,(GetAllPage()*PAGEOBJ_ALL+IMAGE_OBJ_NUMBER));


		       mPDFoutStream.write(mbyTrailerObj_Root);
		       WriteValueInStream(mPDFoutStream,(int)(mlReferOffset));


		       mPDFoutStream.write(mbyTrailerObj_EOF);

	     }catch(IOException ioEx){
	    	 bRet = false;
	     }
		return (bRet);

	}
/**
 * Appends a finished page's record and counts the page, so the next page's objects number three
 * higher. Returns the record just added.
 */
static ObjFile_Info GetNewPageInfo(ObjFile_Info		FileInfo){
    mcOFileInfo.add(FileInfo);

	nObjPageCnt++;

	return mcOFileInfo.get(nObjPageCnt-1);
}

/**
 * Returns the record of page nPage counted from 0, or null when nPage is not below the page count.
 */
static ObjFile_Info GetPageInfo(int nPage){
	 ObjFile_Info pPageInfo;
	if(nPage >= GetAllPage() ){

		pPageInfo = null;
	}else {
		pPageInfo = mcOFileInfo.get(nPage);
	}
	return pPageInfo;
}
/**
 * Number of completed pages; the base of every object number and image name.
 */
static int GetAllPage(){
	return (nObjPageCnt);
}



}
