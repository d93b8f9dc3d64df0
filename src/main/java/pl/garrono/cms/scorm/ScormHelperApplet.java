/*
 * Packs markup text into a compact printable string for a page script, and turns such strings back
 * into text. Encoding may drop spaces before "/>", makes UTF-8 bytes or runs them through
 * XMLCompactor, compresses them with gzip, raw deflate or LZMA, turns the bytes into a string with
 * AsciiCodec, and puts a "{!method[,xc]!}" header in front. Decoding reads that header, or a bare
 * four-letter method prefix, to choose decompression and expansion, so it does not use the
 * instance's own settings. Settings come from applet parameters in init, and start tells the page
 * through the JavaScript function named by the onload parameter.
 */
package pl.garrono.cms.scorm;

import SevenZip.Compression.LZMA.Decoder;
import SevenZip.Compression.LZMA.Encoder;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import pl.garrono.util.xml.XMLCompactor;

@SuppressWarnings("serial")
public class ScormHelperApplet extends Applet {

	/**
	 * "UTF8" is a charset name that Java accepts for UTF-8. It is used for both text-to-byte
	 * directions.
	 */
	public static final String ENCODING = "UTF8";
	
	/**
	 * These names are written into the header and matched by decode. Any other configured value
	 * encodes as 7zip.
	 */
	public static final String CM_7ZIP = "7zip";
	public static final String CM_GZIP = "gzip";
	public static final String CM_DEFL = "defl";
	
	public static final String PROP_XMLCOMPACT = "xmlCompact";		// xmlCompact mode
	public static final String PROP_COMPRESSMETHOD = "compressMethod";
	
	/**
	 * parseDecodeProperties only looks at the first 20 characters, so the method name, ",xc" and
	 * both markers must fit in them.
	 */
	public static final String HEADER_BEGIN = "{!";
	public static final String HEADER_END = "!}";
	
	public static final String PARAM_ONLOAD = "onload";

	protected boolean debug;
	protected boolean removeUnnecessary = true;
	protected boolean xmlCompact = true;
	/**
	 * May be null or any parameter text. It is always read through getCompressMethod.
	 */
	protected String compressMethod;

	
	/**
	 * @see java.applet.Applet#init()
	 */
	public void init() {
		super.init();
		// Any value of the parameter turns debug on, even an empty one.
		debug = getParameter("debug") != null;
		compressMethod = getParameter("compressMethod");
		// Only the exact text "false" turns these off. A missing parameter leaves them on.
		removeUnnecessary = ! "false".equals(getParameter("removeUnnecessary"));
		xmlCompact = ! "false".equals(getParameter("xmlCompact"));
		System.out.println("ScormHelperApplet v1.4");
	}
	/**
	 * @return Returns the debug.
	 */
	public boolean isDebug() {
		return debug;
	}

	public String encode(String s) {
		try {
			long t1 = System.currentTimeMillis();

			// A null input encodes like an empty string, so the later null checks on s never fire.
			if (s == null)
				s = "";
			int slen = s == null ? 0 : s.length();
			if (isDebug()) {
				System.out.println("string before encode: " + s); 
			}

			// isRemoveUnnecessary is false whenever xmlCompact is on, so this rewrite only affects
			// the plain UTF-8 path.
			if (isRemoveUnnecessary()) {
				// Drops the space before the end of self-closing tags; for example "<b />" becomes "<b/>".
				s = replace(s, " />", "/>");
			}

			byte[] bytes;
			if (isXmlCompact()) {
				bytes = xmlCompactEncode(s);
			} else {
				bytes = s.getBytes(ENCODING);
			}
			int blen = bytes == null ? 0 : bytes.length;

			bytes = compress(bytes);
			int zlen = bytes == null ? 0 : bytes.length;
			
			String s2 = AsciiCodec.encode(bytes);

			// Uses the same getCompressMethod result as compress, so the header always names the
			// codec that was used. For example, gzip with xmlCompact gives "{!gzip,xc!}", and LZMA
			// without it gives "{!7zip!}".
			String header = HEADER_BEGIN + getCompressMethod();
			if (isXmlCompact()) {
				header += ",xc";
			}
			header += HEADER_END;
			s2 = header + s2;
			
			int elen = s2 == null ? 0 : s2.length();

			long t2 = System.currentTimeMillis();
			// The size and time summary is printed on every call, not only in debug mode.
			System.out.println("scorm helper encode (method=" + getCompressMethod() + 
					",xmlCompact=" + isXmlCompact() + "): string " + slen + 
					", bytes " + blen + 						
					", compressed " + zlen + 
					", encoded " + elen +						
					"; time " + (t2-t1));

			
			if (isDebug()) {			
				System.out.println("string after encode: " + s2);
			}
	
			return s2;
		} catch (Throwable e) {
			// Any failure, including an Error, reaches the page as an empty string instead of an
			// exception.
			e.printStackTrace();
			return "";
		}
	}

	public String decode(String s) {
		
		try {
			if (s == null) {
				return "";
			}
			long t1 = System.currentTimeMillis();

			// parseDecodeProperties always fills both keys, so the cast and unboxing below never
			// see null.
			Hashtable props = new Hashtable(2); 
			int headerlen = parseDecodeProperties(s, props);
			// A header length of 0 means there is no header. The data is then decoded as gzip
			// without XML expansion.
			if (headerlen > 0) {
				s = s.substring(headerlen);
			}
			boolean xmlCompact = ((Boolean) props.get(PROP_XMLCOMPACT)).booleanValue();
			String compressMethod = (String) props.get(PROP_COMPRESSMETHOD);
			
			int slen = s.length();
			
			byte[] bytes = AsciiCodec.decode(s);
			String d = "";
			int zlen, blen;
			// If AsciiCodec returns null, the result is an empty string and nothing is
			// decompressed.
			if (bytes == null) {
				zlen = 0;
				blen = 0;
			} else {
				zlen = bytes.length;
				bytes = decompress(bytes, compressMethod);
				blen = bytes.length;
				if (xmlCompact) {
					d = xmlCompactDecode(bytes);
				} else {
					d = new String(bytes, ENCODING);
				}
			}
			
			int dlen = d.length();
			
			long t2 = System.currentTimeMillis();
			System.out.println("scorm helper decode (method=" + compressMethod + 
					",xmlCompact=" + xmlCompact +
					"): string " + slen + 
					", compressed " + zlen + 
					", bytes " + blen +
					", decoded " + dlen +
					"; time " + (t2-t1));

			return d;
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Returns how many leading characters form the header. For "{!defl,xc!}AB", the end marker is
	 * at index 9, the inner text is "defl,xc", the length is 11, the method is "defl" and
	 * xmlCompact is TRUE.
	 */
	protected int parseDecodeProperties(String data, Hashtable props) {
		
		int headerlen = 0;
		String compressMethod = null;
		Boolean xmlCompact = null;

		if ((data != null) && (data.length() != 0)){					
		
			String header = data;
			// If the end marker is not within these 20 characters, indexOf gives -1 and substring
			// throws. decode then returns an empty string.
			if (data.length() > 20) {
				header = data.substring(0, 20);
			}
	
			if (header.startsWith(HEADER_BEGIN)) {
				// {!defl,xc!}
				
				// strip the header markers
				int idx = header.indexOf(HEADER_END);
				header = header.substring(HEADER_BEGIN.length(), idx);
				headerlen = idx + HEADER_END.length();
			
				// parse params
				StringTokenizer st = new StringTokenizer(header, ",");
				String[] params = new String[2];
				for (int i = 0; i < params.length; i++) {
					if (st.hasMoreTokens()) {
						params[i] = st.nextToken();
					} else {
						break;
					}
				}
				
				compressMethod = params[0];
				// Only the presence of a second token matters, not its text. The method token is
				// not checked, so an unknown name reaches the LZMA branch of decompress.
				xmlCompact = params[1] != null ? Boolean.TRUE : Boolean.FALSE;
				
			} else {
				
				// get first 4 characters
				header = header.substring(0, Math.min(header.length(), 4));
				
				// extract method
				compressMethod = header;
				// Headerless form: for example "gzipXYZ" gives length 4 and gzip. Any other prefix
				// gives length 0 and the defaults below.
				if (compressMethod.equals(CM_DEFL) || compressMethod.equals(CM_7ZIP) || compressMethod.equals(CM_GZIP)) {
					headerlen = 4;
				} else {
					compressMethod = null;
				}
			}
		}

		// Data with no recognised header is treated as gzip without XML compaction.
		if (compressMethod == null) {
			compressMethod = CM_GZIP;
		}
		if (xmlCompact == null) {
			xmlCompact = Boolean.FALSE;
		}

		props.put(PROP_COMPRESSMETHOD, compressMethod);
		props.put(PROP_XMLCOMPACT, xmlCompact);
		
		return headerlen;
	}

	
	protected byte[] compress(byte[] bytes) throws IOException {

		String compressMethod = getCompressMethod();
		
		if (CM_DEFL.equals(compressMethod)) {
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The nowrap flag writes raw deflate data with no zlib header or checksum. decompress
			// matches it with Inflater(true).
			OutputStream deflos = new DeflaterOutputStream(bos, new Deflater(Deflater.BEST_COMPRESSION, true));
			deflos.write(bytes);
			deflos.close();
			bytes = bos.toByteArray();
		
		} else if (CM_GZIP.equals(compressMethod)) {
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStream gzos = new GZIPOutputStream(bos);
			gzos.write(bytes);
			gzos.close();
			bytes = bos.toByteArray();
		
		} else {
			// The LZMA layout is the coder property bytes, then an 8-byte little-endian input
			// length, then the compressed stream. decompress reads them back in this order.
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			Encoder enc = new Encoder();
			// These are the LZMA literal-context, literal-position and position bits.
			enc.SetLcLpPb(2, 0, 0);
		    enc.SetNumFastBytes(255);		    
		    enc.WriteCoderProperties(bos);
			writeSize(bos, bytes.length);

			enc.Code(bis, bos, -1, -1, null);
			
			bos.close();			
			bytes = bos.toByteArray();
		}
		return bytes;
	}
	
	protected byte[] decompress(byte[] bytes, String compressMethod) throws IOException {

		// A null method falls back to the instance's current setting.
		if (compressMethod == null) {
			compressMethod = getCompressMethod();
		}
		
		if (CM_DEFL.equals(compressMethod)) {
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			InputStream inflis = new InflaterInputStream(bis, new Inflater(true));
			// Copies the output in 512-byte chunks until read returns -1.
			byte[] buf = new byte[512];
			int c;
			while ((c = inflis.read(buf)) != -1) {
				bos.write(buf, 0, c);
			}
			bos.close();
			bytes = bos.toByteArray();
		
		} else if (CM_GZIP.equals(compressMethod)) {
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			InputStream gzis = new GZIPInputStream(bis);
			byte[] buf = new byte[512];
			int c;
			while ((c = gzis.read(buf)) != -1) {
				bos.write(buf, 0, c);
			}
			bos.close();
			bytes = bos.toByteArray();
		
		} else {
	
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
	
			byte[] properties = new byte[Encoder.kPropSize];
			int c = bis.read(properties);
		    // Data shorter than the property block is rejected before decoding starts.
		    if (c < properties.length) {
		      throw new IOException("cannot read encoder properties. data too short " + c);
		    }
		    
		    long size = readSize(bis);
		    // The stored length must fit an int, because the output is collected in a byte array.
		    if (size < 0 || size > Integer.MAX_VALUE) {
		      throw new IOException("invalid stream size " + size);
		    }
		    int outSize = (int) size;
	
		    
		    // The compressed length is only a starting capacity. The stream grows as needed.
		    ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
	
		    Decoder dec = new Decoder();
		    dec.SetDecoderProperties(properties);
		    // Cut or damaged data either fails in the decoder or decodes to another length.
		    if (!dec.Code(bis, bos, outSize) || bos.size() != outSize) {
		      throw new IOException("corrupted stream, decoded " + bos.size() + " of " + outSize);
		    }
		    
			bos.close();			
			bytes = bos.toByteArray();
		}
		return bytes;
	}

	/**
	 * Turns the text into UTF-8 and passes it through XMLCompactor.compact. xmlCompactDecode
	 * reverses this with expand and reads the result as UTF-8.
	 */
	protected byte[] xmlCompactEncode(String xml) throws IOException {
		
		byte[] bytes = xml.getBytes(ENCODING);
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
		XMLCompactor.compact(bis, bos);
		bytes = bos.toByteArray();
		return bytes;
	}

	protected String xmlCompactDecode(byte[] bytes) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
		XMLCompactor.expand(bis, bos);
		bytes = bos.toByteArray();
		String s = new String(bytes, ENCODING);
		return s;
	}

	
	/**
	 * Writes 8 bytes, lowest first. For example, 300 (0x12C) becomes 2C 01 00 00 00 00 00 00.
	 */
	protected void writeSize(OutputStream os, long fileSize) throws IOException {
		for (int i = 0; i < 8; i++) {
			os.write((int) ((fileSize >>> (8 * i)) & 0xFF));
		}
	}
	/**
	 * Rebuilds the value that writeSize wrote. It throws if the stream ends before all 8 bytes are
	 * read.
	 */
	protected long readSize(InputStream is) throws IOException {
		long outSize = 0;
	    for (int i = 0; i < 8; i++)
	    {
	      int v = is.read();
	      if (v < 0) {
	        throw new IOException("Can't read stream size");
	      }
	      outSize |= ((long) v) << (8 * i);
	    }
	    return outSize;
	}


	public void log(String s) {
		System.out.println("jscript: " + s);	
	}
	
	/**
	 * replace reuses this buffer, so calls on one instance must not overlap.
	 */
	StringBuffer sb = new StringBuffer();
	/**
	 * Replaces every match, left to right, without overlaps. For example, replace("<a /><b />", "
	 * />", "/>") appends "<a" and "/>", moves start to 5, then appends "<b" and "/>", giving
	 * "<a/><b/>".
	 */
	public String replace(String s, String from, String to) {
		sb.setLength(0);
		int start;
		int found;
		for (start = 0; (found = s.indexOf(from, start)) != -1; start = found + from.length()) {
			if (start < found) {
				sb.append(s.substring(start, found));
			}
			sb.append(to);
		}
		if (start < s.length()) {
			sb.append(s.substring(start));
		}
		return sb.toString();
	}
	/**
	 * @return Returns the compressMethod.
	 */
	public String getCompressMethod() {
		// Null and any value other than gzip or defl give 7zip, so the encoding default is LZMA
		// even though headerless decoding defaults to gzip.
		if (! CM_GZIP.equals(compressMethod) && ! CM_DEFL.equals(compressMethod)) {
			return CM_7ZIP;
		}
		return compressMethod;
	}
	/**
	 * @param compressMethod The compressMethod to set.
	 */
	public void setCompressMethod(String compressMethod) {
		this.compressMethod = compressMethod;
	}
	/**
	 * @return Returns whether unnecessary markup should be removed.
	 */
	public boolean isRemoveUnnecessary() {
		// xmlCompact mode overrides the removeUnnecessary setting.
		if (isXmlCompact()) {
			return false;
		}
		return removeUnnecessary;
	}
	/**
	 * @param removeUnnecessary whether unnecessary markup should be removed.
	 */
	public void setRemoveUnnecessary(boolean removeUnnecessary) {
		this.removeUnnecessary = removeUnnecessary;
	}
	/**
	 * @return Returns the xmlCompact mode
	 */
	public boolean isXmlCompact() {
		return xmlCompact;
	}
	/**
	 * @param xmlCompact The xmlCompact mode to set.
	 */
	public void setXmlCompact(boolean xmlCompact) {
		this.xmlCompact = xmlCompact;
	}
	
	/**
	 * Evaluates "name('ok')" or "name('error')" in the page window, where name is the onload
	 * parameter. JavaScript failures are printed, not thrown.
	 */
	public void fireAppletLoaded(boolean isok) {
		String status = isok ? "ok" : "error";
		System.out.println("fireAppletLoaded(" + status + ")");
		String onload = getParameter(PARAM_ONLOAD);
		if (onload == null) {
			System.out.println("fireAppletLoaded(" + status + ") not fired. param '" + PARAM_ONLOAD + "' not set");
			return;
		}
		try {
			JSObject window = JSObject.getWindow(this);
			window.eval(onload + "('" + status + "')");
		} catch (JSException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The page callback is fired on every start, before the superclass start runs.
	 */
	public void start() {
		System.out.println("ScormHelperApplet start");	
		fireAppletLoaded(true);
		super.start();
	}
}
