/*
 * Holds the pieces of the page-list address as static char arrays; callers turn each one into a
 * String and join them with slashes, as Story does.
 */
package indo.com.app.komik.all.base;

public final class UrlParts {
	
	public static final char[] baseUrl = new char[] { 'h', 't', 't', 'p', ':', '/', '/', 'c', 'o', 'm', 'i', 'c', 's', '.',
			'e', 'x', 'a', 'm', 'p', 'l', 'e' };
	
	public static final char[] firstPathPart = new char[] { 's', 'u', 'm' };
	
	public static final char[] secondPathPart = new char[] { 's', 'u', 'm' };
	
	public static final char[] thirdPathPart = new char[] { 'a', 'd', 's' };
	
	public static final char[] volumeListPart = new char[] { 'c', 'o', 'v', 'e', 'r' };
	
	public static final char[] fileExtension = new char[] { '.', 't', 'x', 't' };
}
