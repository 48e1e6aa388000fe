import java.io.UnsupportedEncodingException;

/**
 * Percent-encodes text as UTF-8 for a URL's query. ASCII letters and digits stay as they are, and
 * every other byte becomes %XX, so "S\u00e3o Paulo" is sent as S%C3%A3o%20Paulo.
 */
final class UrlEncoder {
	private static final String HEX="0123456789ABCDEF";

	static String encode(String s) {
		byte[] bytes;
		try {
			bytes=s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes=s.getBytes();
		}
		StringBuffer out=new StringBuffer();
		for(int i=0;i<bytes.length;i++){
			// Masking turns a signed byte such as -61 into 195 (0xC3), so c>>4 and c&15 each index
			// HEX within 0 to 15.
			int c=bytes[i]&0xFF;
			if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9'))
				out.append((char)c);
			else
				out.append('%').append(HEX.charAt(c>>4)).append(HEX.charAt(c&15));
		}
		return out.toString();
	}
}
