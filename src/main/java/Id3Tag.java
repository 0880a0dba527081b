import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Holds the tag fields of one file. readFile and readFileSized fill them from ID3v2.3, ID3v2.2 or
 * ID3v1 data, and buildTag turns them into an ID3v2.3 tag in metadata. All state lives in instance
 * fields.
 */
public final class Id3Tag {
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String artist = null; 
	public String title = null;
	public String year = null;
	public String album = null;
	public String genre = null;
	
	public long fileSize = 0;
	public byte encoding = 0; // 1 - имена кодировок Windows-1251/utf-16le, иначе CP1251/UTF-16LE
	
	private String ansiCharset = null;
	private String unicodeCharset = null;
	public byte[] id3v1Buffer = null; // буфер тега ID3v1
	public byte[] metadata = null; // собранный тег ID3v2.3
	
	public int existingsize = 0; // размер существующего тега ID3v2 (считается в readFileSized)
	
	/**
	 * packedSize[0] holds the lowest 7-bit group of a tag size.
	 */
	private byte[] packedSize = {0,0,0,0};
	/**
	 * size is the full tag length including the 10-byte header, set by buildTag.
	 */
	private int size1, size2, size3, size4, size;
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	
    private void unpacksize() {
    	// unpack shifted bytes into normal form
    	packedSize[0] = (byte)(packedSize[0] | packedSize[1]<<7);
    	// The byte cast above drops the bits of group 1 that did not fit. This shift recovers
    	// them, and the later lines repeat the pattern. Every step relies on each group's top bit
    	// being clear, as in any valid header.
    	packedSize[1] = (byte)(packedSize[1]>>>1);
    	packedSize[1] = (byte)(packedSize[1] | packedSize[2]<<6);
    	packedSize[2] = (byte)(packedSize[2]>>>2);
    	packedSize[2] = (byte)(packedSize[2] | packedSize[3]<<5);
    	packedSize[3] = (byte)(packedSize[3]>>>3);
    	// finally unpack sizes
    	size1 = packedSize[0] >= 0 ? packedSize[0] : 256 + packedSize[0];
    	size2 = packedSize[1] >= 0 ? packedSize[1] : 256 + packedSize[1];
    	size3 = packedSize[2] >= 0 ? packedSize[2] : 256 + packedSize[2];
    	size4 = packedSize[3] >= 0 ? packedSize[3] : 256 + packedSize[3];
    	// Example: header bytes 6 to 9 of 00 00 02 01 give 2*128 + 1 = 257. Adding the 10-byte
    	// header makes existingsize 267.
    	existingsize = size1 + size2*256 + size3*65536 + size4*16777216 + 10;
    }
    
    /**
     * This is the inverse of unpacksize. It writes (size - 10) as four 7-bit groups, lowest in
     * packedSize[0], so only the low 28 bits survive. Example: size 400 gives 390 = 0x186, so
     * packedSize[0] = 0x06 and packedSize[1] = 0x03, since 3*128 + 6 = 390.
     */
    private void packsize() {
    	// find out sizes
    	size1 = (size - 10) & 0xFF; // without header (10 bytes)
    	size2 = ((size - 10) >> 8) & 0xFF;
    	size3 = ((size - 10) >> 16) & 0xFF;
    	size4 = ((size - 10) >> 24) & 0xFF;
    	// get shifted bytes
    	packedSize[0] = (byte)(size1 & 0x7F);
    	packedSize[1] = (byte)(((size2<<1 | (size1 & 0x80)>>7) & 0x7F));
    	packedSize[2] = (byte)(((size3<<2 | (size2 & 0xC0)>>6) & 0x7F));
    	packedSize[3] = (byte)(((size4<<3 | (size3 & 0xE0)>>5) & 0x7F));
    }
  
    // читать в тег поля заголовка
	public final void readFile(String filePath) {
		// Fields are cleared first, so a file without tags, or one that fails to open, ends with
		// nulls rather than the previous file's values. fileSize changes only once the file opens.
		artist = null;
		title = null;
		id3v1Buffer = new byte[128]; // для совместимости с ID3v1
		packedSize = new byte[4];
		
		// сброс значений
	    year = null;
	    album = null;
	    genre = null;
		
		// соотв. кодировка
		if(encoding == 1) {
			// Both branches name the same two charsets under different spellings, and encoding
			// only chooses the spelling. A name the runtime rejects throws inside the outer try
			// and ends parsing.
			ansiCharset = "Windows-1251";
			unicodeCharset = "utf-16le";
		}
		else {
			ansiCharset = "CP1251";
			unicodeCharset = "UTF-16LE";
		}
		
		FileConnection fc = null;
		InputStream is = null;
		boolean readTag = true;
		byte buf[] = new byte[11]; // общий массив для считывания байтов
		// In readFile, bcount matters only to the ID3v1 branch, where it equals the 10 header
		// bytes.
		int bcount = 0; // общий счетчик байтов
		String frameName = null; // имя фрейма
		byte[] strbytes = null; // массив для строки
		int strsize = 0; // размер строки
		String artist_ = null, artist__ = null; // вспомогательные для чтения полей
		
		// Any exception, such as an open failure, end of data or a bad frame size, ends parsing
		// silently. Fields read up to that point are kept.
		try {	
			fc = (FileConnection)Connector.open("file:///" + filePath);
			fileSize = fc.fileSize();
			is = fc.openInputStream();
			
			// проверка верхней части (v2.3 и v2.2 (если нада будет))
			bcount += is.read(buf, 0, 10);
			// Byte 3 is the major version. The frame loop below ends only at a frame whose first
			// byte is not 'A'..'Z', normally zero padding. The tag size from the header is not
			// used as a bound.
			if((buf[0] == 'I') && (buf[1] == 'D') && (buf[2] == '3') && (buf[3] == 3)) { // if ID3v2.3
				// pack sizes into bytes
				packedSize[0] = buf[9];
				// The size bytes are only stored here. readFile never calls unpacksize, so
				// existingsize keeps whatever value it held before.
				packedSize[1] = buf[8];
				packedSize[2] = buf[7];
				packedSize[3] = buf[6];
				// читаем теги и если найден нужный - вытаскиваем
				while(readTag) {
					// читаем идентификатор фрейма (4 байта в UTF-8), размер фрейма (4 байта) и заголовок
					is.read(buf, 0, 11);
					// проверка тега
					if(buf[0] >= 'A' && buf[0] <= 'Z') { 
						// вычислить размер фрейма
						strsize = (buf[7] & 0xFF) + (buf[6] & 0xFF)*256 + (buf[5] & 0xFF)*65536 + (buf[4] & 0xFF)*16777216 - 1;
						// читаем по одному и заполняем соотв. поля, не дожидаясь конца файла
						frameName = new String(buf, 0, 4, "utf-8");
						
						// The v2.3 frame header is 10 bytes: id, big-endian size and flags.
						// buf[10] is the text-encoding byte, already consumed, so strsize is the
						// frame size minus 1. A frame of size 0 makes strsize -1, and a size of 1
						// makes the Unicode length negative. Either exception ends parsing through
						// the outer catch.
						if (frameName.equals("TIT2")) { // TIT2 - Message Title
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							// Encoding 0 is decoded with ansiCharset. Any other value skips two
							// bytes as a BOM and decodes little-endian, whatever those bytes are.
							// A NUL terminator stays in the string until trimFields removes it.
							if(buf[10] == 0) title = new String(strbytes, ansiCharset);
							else title = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TPE2")) { // TPE2 - Orchestra
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) artist__ = new String(strbytes, ansiCharset);
							else artist__ = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TPE1")) { // TPE1 - Lead Performer(s)
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) artist_ = new String(strbytes, ansiCharset);
							else artist_ = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TALB")) { // TALB - Album
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) album = new String(strbytes, ansiCharset);
							else album = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TYER")) { // TYER - Year 
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) year = new String(strbytes, ansiCharset);
							else year = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TCON")) { // TCON - Genre
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) genre = new String(strbytes, ansiCharset);
							else genre = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else is.skip(strsize); // skip
					}
					else readTag = false;
				}
				// присваиваем значение artist
				if(artist__ != null) artist = artist__;
				// Assigned after TPE2 so TPE1 wins whenever both exist, whatever the frame order.
				// If parsing ended in an exception, this step is skipped and artist stays null.
				if(artist_ != null) artist = artist_;
				// TODO остальное предусмотреть тут в том же виде...
			}
			else if((buf[0] == 'I') && (buf[1] == 'D') && (buf[2] == '3') && (buf[3] == 2)) { // if ID3v2.2
				// pack sizes into bytes
				packedSize[0] = buf[9];
				// Same layout as the v2.3 branch, but the frame header is 6 bytes (3-byte id,
				// 3-byte big-endian size) and the encoding byte is at buf[6].
				packedSize[1] = buf[8];
				packedSize[2] = buf[7];
				packedSize[3] = buf[6];
				// читаем теги и если найден нужный - вытаскиваем
				while(readTag) {
					// читаем идентификатор фрейма (3 байта в UTF-8), размер фрейма (3 байта) и заголовок
					is.read(buf, 0, 7);
					// проверка тега
					if(buf[0] >= 'A' && buf[0] <= 'Z') { 
						// вычислить размер фрейма
						strsize = (buf[5] & 0xFF) + (buf[4] & 0xFF)*256 + (buf[3] & 0xFF)*65536 - 1;
						frameName = new String(buf, 0, 3, "utf-8");
						if (frameName.equals("TT2")) { // TT2 - Message Title
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							// v2.2 text is expected to end with a terminator. The ANSI branch
							// drops the last byte, and the Unicode branch skips the 2-byte BOM and
							// drops 2 terminator bytes. Example: size 9 holding encoding 1, BOM,
							// "Hi" and 00 00 gives strsize 8 and decodes bytes 2 to 5.
							if(buf[6] == 0) title = new String(strbytes, 0, strsize-1, ansiCharset);
							else title = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TP2")) { // TP2 - Orchestra
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) artist__ = new String(strbytes, 0, strsize-1, ansiCharset);
							else artist__ = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TP1")) { // TP1 - Lead Performer(s)
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) artist_ = new String(strbytes, 0, strsize-1, ansiCharset);
							else artist_ = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TAL")) { // TAL - Album
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) album = new String(strbytes, 0, strsize-1, ansiCharset);
							else album = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TYE")) { // TYE - Year
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) year = new String(strbytes, 0, strsize-1, ansiCharset);
							else year = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TCO")) { // TCO - Genre
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) genre = new String(strbytes, 0, strsize-1, ansiCharset);
							else genre = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else is.skip(strsize); // skip
					}
					else readTag = false;
				}
				// присваиваем значение artist
				if(artist__ != null) artist = artist__;
				if(artist_ != null) artist = artist_;
				// TODO остальное предусмотреть тут в том же виде...
			}
			else { // иначе проверка ID3v1
				// читаем ID3v1
				is.skip(fileSize - bcount - 128);
				// Reached only without an ID3v2 header. bcount is then the 10 bytes already read,
				// so the skip lands on the last 128 bytes. Example: a 5000-byte file skips 4862
				// bytes.
				is.read(id3v1Buffer, 0, 128);
				// Layout after "TAG": title at 3 to 32, artist 33 to 62, album 63 to 92, year 93
				// to 96, genre code at 127. A genre code at or above genreNames.length leaves
				// genre null.
				if((id3v1Buffer[0] == 'T') && (id3v1Buffer[1] == 'A') && (id3v1Buffer[2] == 'G')) {
					// читаем тэг
					byte[] strbytes_ = new byte[30]; // массив для строки
					int ibs = 0;
					// название 
					for(int i = 3; i <= 32; i++) {
						strbytes_[ibs] = id3v1Buffer[i];  // записать символ
						// A zero byte is overwritten by the next byte rather than kept, so every
						// NUL is removed, not only trailing ones. "A\0B" becomes "AB".
						if(id3v1Buffer[i] != 0) ibs++;
					}
					// сформировать строку из байтов или в случае ошибки - null
					try {
						// Each field has its own try, so a decoding failure nulls only that field.
						title = new String(strbytes_, 0, ibs, ansiCharset);
					}
					catch (Exception e) { 
						// if error
						title = null;
					}
					ibs = 0;
					// исполнитель
					for(int i = 33; i <= 62; i++) {
						strbytes_[ibs] = id3v1Buffer[i];  // записать символ
						if(id3v1Buffer[i] != 0) ibs++;
					}
					// сформировать строку из байтов или в случае ошибки - null
					try {
						artist = new String(strbytes_, 0, ibs, ansiCharset);
					}
					catch (Exception e) { 
						// if error
						artist = null;
					}
					ibs = 0;
					// альбом 
					for(int i = 63; i <= 92; i++) {
						strbytes_[ibs] = id3v1Buffer[i];  // записать символ
						if(id3v1Buffer[i] != 0) ibs++;
					}
					// сформировать строку из байтов или в случае ошибки - null
					try {
						album = new String(strbytes_, 0, ibs, ansiCharset);
					}
					catch (Exception e) { 
						// if error
						album = null;
					}
					ibs = 0;
					// год
					for(int i = 93; i <= 96; i++) {
						// Only ASCII digits are kept, so "19x5" becomes "195".
						if( (id3v1Buffer[i] >= '0') && (id3v1Buffer[i] <= '9')) strbytes_[ibs] = id3v1Buffer[i];  // записать символ если цифра
						if( (id3v1Buffer[i] >= '0') && (id3v1Buffer[i] <= '9')) ibs++;
					}
					// сформировать строку из байтов или в случае ошибки - null
					try {
						year = new String(strbytes_, 0, ibs, ansiCharset);
					}
					catch (Exception e) { 
						// if error
						year = null;
					}
					// жанр (код)
					if((id3v1Buffer[96+31] & 0xFF) < genreNames.length) genre = genreNames[id3v1Buffer[96+31] & 0xFF];
					else genre = null;
				}
			}
			
		}
		catch (Exception e) { }
			
		try{
			// This runs even when parsing threw, so partial results are trimmed too.
			trimFields();
			// закрываем IS
			if(is != null) is.close();
			// закрываем FC
			if(fc != null) fc.close();
		}
		catch (Exception e) {}
	}
	
	
	
	// читается файл 
	public final void readFileSized(String filePath) {
		// Unlike readFile, this sets existingsize and counts every consumed byte. That lets it
		// reach the ID3v1 block after an ID3v2 tag.
		artist = null;
		title = null;
		id3v1Buffer = new byte[128]; // для совместимости с ID3v1
		// сброс значений
	    year = null;
	    album = null;
	    genre = null;
	    // Stays 0 when the file has no ID3v2 header, so buildTag then uses its own computed size.
	    existingsize = 0;
		// соотв. кодировка
		if(encoding == 1) {
			ansiCharset = "Windows-1251";
			unicodeCharset = "utf-16le";
		}
		else {
			ansiCharset = "CP1251";
			unicodeCharset = "UTF-16LE";
		}
		FileConnection fc = null;
		InputStream is = null;
		
		boolean readTag = true;
		byte buf[] = new byte[11]; // общий массив для считывания байтов
		// This must equal the stream position, because the skip to the ID3v1 block is computed
		// from it.
		int bcount = 0; // общий счетчик байтов
		String frameName = null; // имя фрейма
		byte[] strbytes = null; // массив для строки
		int strsize = 0; // размер строки
		String artist_ = null, artist__ = null; // вспомогательные для чтения полей
		
		try {	
			fc = (FileConnection)Connector.open("file:///" + filePath);
			fileSize = fc.fileSize();
			fc.getPath();
    		fc.getName();
			is = fc.openInputStream();
			
			// проверка верхней части (v2.3 и v2.2 (если нада будет))
			bcount += is.read(buf, 0, 10);
			if((buf[0] == 'I') && (buf[1] == 'D') && (buf[2] == '3') && (buf[3] == 3)) { // if ID3v2.3
				// pack sizes into bytes
				packedSize[0] = buf[9];
				packedSize[1] = buf[8];
				packedSize[2] = buf[7];
				// buf[9] holds the lowest 7-bit group, so the bytes are stored in reverse for
				// unpacksize.
				packedSize[3] = buf[6];
				// unpack and get existingsize
				unpacksize();
				// читаем теги и если найден нужный - вытаскиваем
				while(readTag) {
					// читаем идентификатор фрейма (4 байта в UTF-8), размер фрейма (4 байта) и заголовок
					bcount += is.read(buf, 0, 11);
					// проверка тега
					if(buf[0] >= 'A' && buf[0] <= 'Z') { 
						// вычислить размер фрейма
						strsize = (buf[7] & 0xFF) + (buf[6] & 0xFF)*256 + (buf[5] & 0xFF)*65536 + (buf[4] & 0xFF)*16777216 - 1;
						// читаем по одному и заполняем соотв. поля, не дожидаясь конца файла
						try{
							// An empty name matches no frame, so the frame is skipped.
							frameName = new String(buf, 0, 4, "utf-8");
						}
						catch (Exception e) { 
							// if error
							frameName = "";
						}
						
						if (frameName.equals("TIT2")) { // TIT2 - Message Title
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) title = new String(strbytes, ansiCharset);
							else title = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TPE2")) { // TPE2 - Orchestra
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) artist__ = new String(strbytes, ansiCharset);
							else artist__ = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TPE1")) { // TPE1 - Lead Performer(s)
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) artist_ = new String(strbytes, ansiCharset);
							else artist_ = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TALB")) { // TALB - Album
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) album = new String(strbytes, ansiCharset);
							else album = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TYER")) { // TYER - Year 
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) year = new String(strbytes, ansiCharset);
							else year = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else if (frameName.equals("TCON")) { // TCON - Genre
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[10] == 0) genre = new String(strbytes, ansiCharset);
							else genre = new String(strbytes, 2, strsize-2, unicodeCharset);
						}
						else { // skip
							is.skip(strsize);
							// Counted by hand because the return value of skip is not used. This
							// keeps bcount equal to the position.
							bcount += strsize;
						}
					}
					else readTag = false;
				}
				// присваиваем значение artist
				if(artist__ != null) artist = artist__;
				if(artist_ != null) artist = artist_;
				// TODO остальное предусмотреть тут в том же виде...
			}
			else if((buf[0] == 'I') && (buf[1] == 'D') && (buf[2] == '3') && (buf[3] == 2)) { // if ID3v2.2
				// pack sizes into bytes
				packedSize[0] = buf[9];
				packedSize[1] = buf[8];
				packedSize[2] = buf[7];
				packedSize[3] = buf[6];
				// unpack and get existingsize
				unpacksize();
				// читаем теги и если найден нужный - вытаскиваем
				while(readTag) {
					// читаем идентификатор фрейма (3 байта в UTF-8), размер фрейма (3 байта) и заголовок
					bcount += is.read(buf, 0, 7);
					// проверка тега
					if(buf[0] >= 'A' && buf[0] <= 'Z') { 
						// вычислить размер фрейма
						strsize = (buf[5] & 0xFF) + (buf[4] & 0xFF)*256 + (buf[3] & 0xFF)*65536 - 1;
						frameName = new String(buf, 0, 3, "utf-8");
						if (frameName.equals("TT2")) { // TT2 - Message Title
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) title = new String(strbytes, 0, strsize-1, ansiCharset);
							else title = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TP2")) { // TP2 - Orchestra
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) artist__ = new String(strbytes, 0, strsize-1, ansiCharset);
							else artist__ = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TP1")) { // TP1 - Lead Performer(s)
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) artist_ = new String(strbytes, 0, strsize-1, ansiCharset);
							else artist_ = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TAL")) { // TAL - Album
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) album = new String(strbytes, 0, strsize-1, ansiCharset);
							else album = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TYE")) { // TYE - Year
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) year = new String(strbytes, 0, strsize-1, ansiCharset);
							else year = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else if (frameName.equals("TCO")) { // TCO - Genre
							strbytes = new byte[strsize];
							bcount += is.read(strbytes, 0, strsize);
							if(buf[6] == 0) genre = new String(strbytes, 0, strsize-1, ansiCharset);
							else genre = new String(strbytes, 2, strsize-4, unicodeCharset);
						}
						else { // skip
							is.skip(strsize);
							bcount += strsize;
						}
					}
					else readTag = false;
				}
				// присваиваем значение artist
				if(artist__ != null) artist = artist__;
				if(artist_ != null) artist = artist_;
				// TODO остальное предусмотреть тут в том же виде...
			}
			// проверка ID3v1
			// читаем ID3v1
			is.skip(fileSize - bcount - 128);
			// The ID3v1 block is read only when ID3v2 gave neither artist nor title. A "TAG" block
			// found there replaces all five fields. The skip just before this check moves to the
			// last 128 bytes.
			if( (artist == null) && (title == null) ) {
				is.read(id3v1Buffer, 0, 128);
				if((id3v1Buffer[0] == 'T') && (id3v1Buffer[1] == 'A') && (id3v1Buffer[2] == 'G')) {
					// читаем тэг
					byte[] strbytes_ = new byte[30]; // массив для строки
					int ibs = 0;
					// название 
					for(int i = 3; i <= 32; i++) {
						strbytes_[ibs] = id3v1Buffer[i];  // записать символ
						if(id3v1Buffer[i] != 0) ibs++;
					}
					// сформировать строку из байтов или в случае ошибки - null
					try {
						title = new String(strbytes_, 0, ibs, ansiCharset);
					}
					catch (Exception e) { 
						// if error
						title = null;
					}
					ibs = 0;
					// исполнитель
					for(int i = 33; i <= 62; i++) {
						strbytes_[ibs] = id3v1Buffer[i];  // записать символ
						if(id3v1Buffer[i] != 0) ibs++;
					}
					// сформировать строку из байтов или в случае ошибки - null
					try {
						artist = new String(strbytes_, 0, ibs, ansiCharset);
					}
					catch (Exception e) { 
						// if error
						artist = null;
					}
					ibs = 0;
					// альбом 
					for(int i = 63; i <= 92; i++) {
						strbytes_[ibs] = id3v1Buffer[i];  // записать символ
						if(id3v1Buffer[i] != 0) ibs++;
					}
					// сформировать строку из байтов или в случае ошибки - null
					try {
						album = new String(strbytes_, 0, ibs, ansiCharset);
					}
					catch (Exception e) { 
						// if error
						album = null;
					}
					ibs = 0;
					// год
					for(int i = 93; i <= 96; i++) {
						if( (id3v1Buffer[i] >= '0') && (id3v1Buffer[i] <= '9')) strbytes_[ibs] = id3v1Buffer[i];  // записать символ если цифра
						if( (id3v1Buffer[i] >= '0') && (id3v1Buffer[i] <= '9')) ibs++;
					}
					// сформировать строку из байтов или в случае ошибки - null
					try {
						year = new String(strbytes_, 0, ibs, ansiCharset);
					}
					catch (Exception e) { 
						// if error
						year = null;
					}
					// жанр (код)
					if((id3v1Buffer[96+31] & 0xFF) < genreNames.length) genre = genreNames[id3v1Buffer[96+31] & 0xFF];
					else genre = null;
				}
			}
			
		}
		catch (Exception e) { }
			
		try{
			trimFields();
			// закрываем IS
			if(is != null) is.close();
			// закрываем FC
			if(fc != null) fc.close();
		}
		catch (Exception e) {}
	}
	
	// обрезание пробелов и пр.
	public final void trimFields() {
		// String.trim strips leading and trailing characters up to U+0020, which includes NUL
		// terminators left by v2.3 frames. A field left empty becomes null.
		if(title != null) {
			title = title.trim();
			if(title.equals("")) title = null;
		}
		if(artist != null) {
			artist = artist.trim();
			if(artist.equals("")) artist = null;
		}
		if(album != null) {
			album = album.trim();
			if(album.equals("")) album = null;
		}
		if(genre != null) {
			genre = genre.trim();
			if(genre.equals("")) genre = null;
		}
		// After trimming, year is cut to 4 characters, so "12345" becomes "1234".
		if(year != null) {
			year = year.trim();
			if(year.equals("")) year = null;
		}
		// проверка остальных полей
		if(year != null && year.length() > 4) year = year.substring(0, 4);
	}
	

	/**
	 * Frames are written in the order TIT2, TPE1, TALB, TYER, TCON, each as UTF-16LE with a BOM.
	 * Only non-null fields get a frame. An empty but non-null field still gets a frame with no
	 * text.
	 */
	public final int buildTag() {
		int shift = 10;
		size = shift;
		// считаем размер тега: заголовок фрейма (10), кодировка (1) и BOM (2) плюс по 2 байта на символ
		if(title != null) size += 11 + 2 + 2*title.length();
		if(artist != null) size += 11 + 2 + 2*artist.length();
		if(album != null) size += 11 + 2 + 2*album.length();
		if(genre != null) size += 11 + 2 + 2*genre.length();
		if(year != null) size += 11 + 2 + 2*year.length();
		// запас перед выравниванием
		size += 31;
		
		// выравниваем общий размер по 16 байт
		size = size/16;
		// Adding 31 and then rounding down to a multiple of 16 always leaves at least 16 spare
		// bytes after the frames. Those bytes stay zero, and the readers stop at the first frame
		// byte that is not 'A'..'Z'. Example: a lone title "Hi" needs 10 + 17 = 27 bytes, and 27 +
		// 31 = 58 rounds down to 48.
		size *= 16;
		// An existing tag that is at least as large keeps its own size, so the new tag spans
		// exactly the old tag's bytes and the rest is zero padding. Only readFileSized sets
		// existingsize.
		if(existingsize >= size) size = existingsize;  
		
		// The new array is zero-filled, which supplies the padding and the zero bytes that are
		// never written below.
		metadata = new byte[size];
		
		// заголовок
	    metadata[0] = 'I';
	    metadata[1] = 'D';
	    metadata[2] = '3';
	    metadata[3] = (byte)3; // ver format
	    metadata[4] = (byte)0; // revision of the format
	    metadata[5] = (byte)0; // flags
	    
	    // metadata[6] takes the highest 7-bit group and metadata[9] the lowest.
	    packsize();
	    // размер тега
	    metadata[6] = packedSize[3];
    	metadata[7] = packedSize[2];
    	metadata[8] = packedSize[1];
    	metadata[9] = packedSize[0];
    	
    	// начинается запись фреймов. Сначала объявим переменные
    	byte[] bufferLong = new byte[] {0};
    	byte[] bufferShort = new byte[] {0};
	    // TODO add track number and OTHERS...
	    if(title != null) {
		    // track name
		    try {
		    	bufferShort = "TIT2".getBytes("utf-8");
		    	bufferLong = title.getBytes("utf-16le");
		    }
		    catch (Exception e) {}
		    // add frame name
		    System.arraycopy(bufferShort, 0, metadata, shift, 4);
		    // вычислить длину фрейма (2 байта на символ, 1 на кодировку и 2 на знак порядка байтов)
		    int sizeByte0 = ( 1 + 2 + 2*title.length() ) & 0xFF;
		    // In ID3v2.3, frame sizes are plain 32-bit big-endian values rather than 7-bit groups,
		    // and they exclude the 10-byte frame header. Example: title "Hi" gives 1 + 2 + 4 = 7,
		    // written as 00 00 00 07.
		    int sizeByte1 = ( 1 + 2 + 2*title.length() ) >> 8 & 0xFF;
		    int sizeByte2 = ( 1 + 2 + 2*title.length() ) >> 16 & 0xFF;
		    int sizeByte3 = ( 1 + 2 + 2*title.length() ) >> 24 & 0xFF;
		    metadata[shift+4] = (byte)sizeByte3;
		    metadata[shift+5] = (byte)sizeByte2;
		    metadata[shift+6] = (byte)sizeByte1;
		    metadata[shift+7] = (byte)sizeByte0;
		    // флаги фрейма
		    metadata[shift+8] = 0;
		    metadata[shift+9] = 0;
		    metadata[shift+10] = 1; // (must be like this: $01) for unicode
		    metadata[shift+11] = (byte)255; // BOM - лоу-байт
		    metadata[shift+12] = (byte)254; // BOM - хай-байт
		    // No terminator is written. The v2.3 reader decodes strsize - 2 bytes after the BOM,
		    // which is exactly this text.
		    System.arraycopy(bufferLong, 0, metadata, shift+13, 2*title.length());
		    // shift advances by exactly what size counted for this frame, so all frames fit inside
		    // metadata.
		    shift += (11+2+2*title.length());
		}
	    //////////////////
	    if(artist != null) {
		    // author/artist
		    try {
		    	bufferShort = "TPE1".getBytes("utf-8");
		    	bufferLong = artist.getBytes("utf-16le");
		    }
		    catch (Exception e) {}
		    // add frame name
		    System.arraycopy(bufferShort, 0, metadata, shift, 4);
		    // вычислить длину фрейма (2 байта на символ, 1 на кодировку и 2 на знак порядка байтов)
		    int sizeByte0 = ( 1 + 2 + 2*artist.length() ) & 0xFF;
		    int sizeByte1 = ( 1 + 2 + 2*artist.length() ) >> 8 & 0xFF;
		    int sizeByte2 = ( 1 + 2 + 2*artist.length() ) >> 16 & 0xFF;
		    int sizeByte3 = ( 1 + 2 + 2*artist.length() ) >> 24 & 0xFF;
		    metadata[shift+4] = (byte)sizeByte3;
		    metadata[shift+5] = (byte)sizeByte2;
		    metadata[shift+6] = (byte)sizeByte1;
		    metadata[shift+7] = (byte)sizeByte0;
		    // флаги фрейма
		    metadata[shift+8] = 0;
		    metadata[shift+9] = 0;
		    metadata[shift+10] = 1; // (must be like this: $01) for unicode
		    metadata[shift+11] = (byte)255; // BOM - лоу-байт
		    metadata[shift+12] = (byte)254; // BOM - хай-байт
		    System.arraycopy(bufferLong, 0, metadata, shift+13, 2*artist.length());
		    shift += (11+2+2*artist.length());
		    ////////
		}
	    if(album != null) {
		    // album
		    try {
		    	bufferShort = "TALB".getBytes("utf-8");
		    	bufferLong = album.getBytes("utf-16le");
		    }
		    catch (Exception e) {}
		    // add frame name
		    System.arraycopy(bufferShort, 0, metadata, shift, 4);
		    // вычислить длину фрейма (2 байта на символ, 1 на кодировку и 2 на знак порядка байтов)
		    int sizeByte0 = ( 1 + 2 + 2*album.length() ) & 0xFF;
		    int sizeByte1 = ( 1 + 2 + 2*album.length() ) >> 8 & 0xFF;
		    int sizeByte2 = ( 1 + 2 + 2*album.length() ) >> 16 & 0xFF;
		    int sizeByte3 = ( 1 + 2 + 2*album.length() ) >> 24 & 0xFF;
		    metadata[shift+4] = (byte)sizeByte3;
		    metadata[shift+5] = (byte)sizeByte2;
		    metadata[shift+6] = (byte)sizeByte1;
		    metadata[shift+7] = (byte)sizeByte0;
		    // флаги фрейма
		    metadata[shift+8] = 0;
		    metadata[shift+9] = 0;
		    metadata[shift+10] = 1; // (must be like this: $01) for unicode
		    metadata[shift+11] = (byte)255; // BOM - лоу-байт
		    metadata[shift+12] = (byte)254; // BOM - хай-байт
		    System.arraycopy(bufferLong, 0, metadata, shift+13, 2*album.length());
		    shift += (11+2+2*album.length());
		    ////////
		}
	    if(year != null) {
		    // year
		    try {
		    	bufferShort = "TYER".getBytes("utf-8");
		    	bufferLong = year.getBytes("utf-16le");
		    }
		    catch (Exception e) {}
	    	// add frame name
	    	System.arraycopy(bufferShort, 0, metadata, shift, 4);
	    	// вычислить длину фрейма (2 байта на символ, 1 на кодировку и 2 на знак порядка байтов)
	    	int sizeByte0 = ( 1 + 2 + 2*year.length() ) & 0xFF;
	    	int sizeByte1 = ( 1 + 2 + 2*year.length() ) >> 8 & 0xFF;
	    	int sizeByte2 = ( 1 + 2 + 2*year.length() ) >> 16 & 0xFF;
	    	int sizeByte3 = ( 1 + 2 + 2*year.length() ) >> 24 & 0xFF;
	    	metadata[shift+4] = (byte)sizeByte3;
	    	metadata[shift+5] = (byte)sizeByte2;
	    	metadata[shift+6] = (byte)sizeByte1;
	    	metadata[shift+7] = (byte)sizeByte0;
	    	// флаги фрейма
	    	metadata[shift+8] = 0;
	    	metadata[shift+9] = 0;
	    	metadata[shift+10] = 1; // (must be like this: $01) for unicode
	    	metadata[shift+11] = (byte)255; // BOM - лоу-байт
	    	metadata[shift+12] = (byte)254; // BOM - хай-байт
	    	System.arraycopy(bufferLong, 0, metadata, shift+13, 2*year.length());
	    	shift += (11+2+2*year.length());
	    	////////
    	}
	    if(genre != null) {
		    // genre
		    try {
		    	bufferShort = "TCON".getBytes("utf-8");
		    	bufferLong = genre.getBytes("utf-16le");
		    }
		    catch (Exception e) {}
		    // add frame name
		    System.arraycopy(bufferShort, 0, metadata, shift, 4);
		    // вычислить длину фрейма (2 байта на символ, 1 на кодировку и 2 на знак порядка байтов)
		    int sizeByte0 = ( 1 + 2 + 2*genre.length() ) & 0xFF;
		    int sizeByte1 = ( 1 + 2 + 2*genre.length() ) >> 8 & 0xFF;
		    int sizeByte2 = ( 1 + 2 + 2*genre.length() ) >> 16 & 0xFF;
		    int sizeByte3 = ( 1 + 2 + 2*genre.length() ) >> 24 & 0xFF;
		    metadata[shift+4] = (byte)sizeByte3;
		    metadata[shift+5] = (byte)sizeByte2;
		    metadata[shift+6] = (byte)sizeByte1;
		    metadata[shift+7] = (byte)sizeByte0;
		    // флаги фрейма
		    metadata[shift+8] = 0;
		    metadata[shift+9] = 0;
		    metadata[shift+10] = 1; // (must be like this: $01) for unicode
		    metadata[shift+11] = (byte)255; // BOM - лоу-байт
		    metadata[shift+12] = (byte)254; // BOM - хай-байт
		    System.arraycopy(bufferLong, 0, metadata, shift+13, 2*genre.length());
		    shift += (11+2+2*genre.length()); // XXX last!
		    ////////
	    }
		// This is the full tag length including the 10-byte header, equal to metadata.length.
		return(size);
	    
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// список музыкальных жанров ID3v1
	public static final String genreNames[] = {"Blues", "Classic Rock", "Country", "Dance",
											   "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age",
											   "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", 
											   "Techno", "Industrial", "Alternative", "Ska", "Death Metal",
											   "Pranks", "Музыкальный трэк", "Euro-Techno", "Ambient",
											   "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance"
											   , "Classical", "Instrumental", "Acid", "House",
											   "Game", "Файл звукозаписи",
											   "Gospel", "Искажение", "AlternRock", "Bass",
											   "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
											   "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
											   "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance",
											   "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
											   "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
											   "Native American", "Cabaret", "Новый", "Psychadelic", "Rave",
											   "Показать трэк", "Trailer", "Lo-Fi", "Tribal", "Acid Punk",
											   "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
											   "Folk", "Folk-Rock", "National Folk", "Swing",
											   "Fast Fusion", "Bebob", "Latin", "Revival", "Celtic", "Bluegrass", "Авангард",
											   "Gothic Rock", "Progressive Rock", "Psychedelic Rock",
											   "Symphonic Rock", "Slow Rock", "Big Band", "Chorus",
											   "Easy Listening", "Акустика", "Humour", "Speech", "Chanson",
											   "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", 
											   "Primus", "Porn Groove", "Satire", "Slow Jam", "Club", "Tango", 				
											   "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", 
											   "Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella",
											   "Euro-House", "Dance Hall"};

}
